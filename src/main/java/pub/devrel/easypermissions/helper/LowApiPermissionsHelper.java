package pub.devrel.easypermissions.helper;

import android.app.Fragment;
import android.content.Context;

/**
 * Used by PermissionHelper for every host below API 23, where permissions are granted at install: nothing is
 * requested and no rationale is shown.
 */
class LowApiPermissionsHelper<T> extends PermissionHelper<T> {
    public LowApiPermissionsHelper(T host) {
        super(host);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String perm) {
        return false;
    }

    @Override
    public void showRequestPermissionRationale(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
    }

    @Override
    public Context getContext() {
        return getHost() instanceof Context ? (Context) getHost() : ((Fragment) getHost()).getActivity();
    }
}
