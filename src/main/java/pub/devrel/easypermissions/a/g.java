package pub.devrel.easypermissions.a;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * Base for permission helpers tied to a host. The static a(...) methods pick the variant.
 */
public abstract class g<T> {
    private T host;

    public g(T host) {
        this.host = host;
    }

    public abstract void a(int requestCode, String... perms);

    public abstract boolean a(String perm);

    public abstract void a(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms);

    public abstract Context b();

    public T c() {
        return host;
    }

    public static g<? extends Activity> a(Activity activity) {
        // Below API 23 f is used for every host type. From 23 up the choice depends on the host
        // type.
        if (Build.VERSION.SDK_INT < 23) {
            return new f<>(activity);
        } else {
            return activity instanceof android.support.v7.app.c ? new b((android.support.v7.app.c)activity) : new a(activity);
        }
    }

    public static g<android.app.Fragment> a(android.app.Fragment fragment) {
        return Build.VERSION.SDK_INT < 23 ? new f<>(fragment) : new e(fragment);
    }

    public static g<android.support.v4.app.h> a(android.support.v4.app.h fragment) {
        return Build.VERSION.SDK_INT < 23 ? new f<>(fragment) : new pub.devrel.easypermissions.a.h(fragment);
    }

    /**
     * If a(perm) is true for any permission, the rationale path runs with all perms. Otherwise the
     * request goes straight to a(requestCode, perms).
     */
    public void b(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        if(this.a(perms)) {
            this.a(rationale, positiveButton, negativeButton, theme, requestCode, perms);
        } else {
            this.a(requestCode, perms);
        }

    }

    /**
     * Stops at the first match. Empty perms gives false, so the direct request path is taken.
     */
    private boolean a(String... perms) {
        for (String perm : perms) {
            if (a(perm)) {
                return true;
            }
        }
        return false;
    }

}
