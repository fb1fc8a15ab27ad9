package pub.devrel.easypermissions.a;

import android.support.v4.app.m;

/**
 * Base for hosts of the support library; shows the rationale like a does.
 */
abstract class d<T> extends g<T> {
    public d(T host) {
        super(host);
    }

    public abstract m a();

    @Override
    public void a(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        pub.devrel.easypermissions.a.a.a(this, rationale, positiveButton, negativeButton, theme, requestCode, perms);
    }
}
