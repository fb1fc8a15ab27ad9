package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * Base for permission helpers tied to a host. The static newInstance(...) methods pick the variant.
 */
public abstract class PermissionHelper<T> {
    private T host;

    public PermissionHelper(T host) {
        this.host = host;
    }

    public abstract void directRequestPermissions(int requestCode, String... perms);

    public abstract boolean shouldShowRequestPermissionRationale(String perm);

    public abstract void showRequestPermissionRationale(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms);

    public abstract Context getContext();

    public T getHost() {
        return host;
    }

    public static PermissionHelper<? extends Activity> newInstance(Activity activity) {
        // Below API 23 LowApiPermissionsHelper is used for every host type. From 23 up the choice
        // depends on the host type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new LowApiPermissionsHelper<>(activity);
        } else {
            return activity instanceof android.support.v7.app.c ? new AppCompatActivityPermissionHelper((android.support.v7.app.c)activity) : new ActivityPermissionHelper(activity);
        }
    }

    public static PermissionHelper<android.app.Fragment> newInstance(android.app.Fragment fragment) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? new LowApiPermissionsHelper<>(fragment) : new FrameworkFragmentPermissionHelper(fragment);
    }

    public static PermissionHelper<android.support.v4.app.h> newInstance(android.support.v4.app.h fragment) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? new LowApiPermissionsHelper<>(fragment) : new SupportFragmentPermissionHelper(fragment);
    }

    /**
     * If shouldShowRequestPermissionRationale(perm) is true for any permission, the rationale path
     * runs with all perms. Otherwise the request goes straight to directRequestPermissions.
     */
    public void requestPermissions(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        if(this.shouldShowRationale(perms)) {
            this.showRequestPermissionRationale(rationale, positiveButton, negativeButton, theme, requestCode, perms);
        } else {
            this.directRequestPermissions(requestCode, perms);
        }

    }

    /**
     * Stops at the first match. Empty perms gives false, so the direct request path is taken.
     */
    private boolean shouldShowRationale(String... perms) {
        for (String perm : perms) {
            if (shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }

}
