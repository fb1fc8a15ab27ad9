package pub.devrel.easypermissions.a;

import android.app.Fragment;
import android.content.Context;

/**
 * Used by g for every host below API 23, where permissions are granted at install: nothing is
 * requested and no rationale is shown.
 */
class f<T> extends g<T> {
    public f(T host) {
        super(host);
    }

    @Override
    public void a(int requestCode, String... perms) {
    }

    @Override
    public boolean a(String perm) {
        return false;
    }

    @Override
    public void a(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
    }

    @Override
    public Context b() {
        return c() instanceof Context ? (Context) c() : ((Fragment) c()).getActivity();
    }
}
