package pub.devrel.easypermissions.helper;

import android.support.v4.app.m;

/**
 * Base for hosts of the support library; shows the rationale like ActivityPermissionHelper does.
 */
abstract class BaseSupportPermissionsHelper<T> extends PermissionHelper<T> {
    public BaseSupportPermissionsHelper(T host) {
        super(host);
    }

    public abstract m getSupportFragmentManager();

    @Override
    public void showRequestPermissionRationale(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        ActivityPermissionHelper.showRationaleDialog(this, rationale, positiveButton, negativeButton, theme, requestCode, perms);
    }
}
