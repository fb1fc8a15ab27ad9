/*
 * Passes permission requests and rationale checks for a framework Fragment host straight to the
 * Fragment's own methods. It shows the rationale through the same dialog helper the Activity
 * variant uses, and gives the Fragment's Activity as the context.
 */
package pub.devrel.easypermissions.helper;

import android.app.Fragment;
import android.content.Context;

/**
 * Chosen by PermissionHelper.newInstance(Fragment) on API 23 and above; SupportFragmentPermissionHelper
 * reuses it for the support Fragment.
 */
class FrameworkFragmentPermissionHelper<T extends Fragment> extends PermissionHelper<T> {
    public FrameworkFragmentPermissionHelper(T host) {
        super(host);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        getHost().requestPermissions(perms, requestCode);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String perm) {
        return getHost().shouldShowRequestPermissionRationale(perm);
    }

    @Override
    public void showRequestPermissionRationale(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        ActivityPermissionHelper.showRationaleDialog(this, rationale, positiveButton, negativeButton, theme, requestCode, perms);
    }

    @Override
    public Context getContext() {
        // getActivity returns null while the Fragment is not attached to an Activity, so callers
        // get a null context at that time.
        return getHost().getActivity();
    }
}
