/*
 * Binds PermissionHelper to a framework Activity. Requests and rationale checks go straight to the
 * activity's own API 23 methods, and the rationale appears as an AlertDialog. showRationaleDialog
 * is static and accepts any PermissionHelper, so other helpers can show the same dialog.
 */
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Chosen by PermissionHelper.newInstance(Activity) on API 23 and above for a plain Activity.
 */
class ActivityPermissionHelper extends PermissionHelper<Activity> {
    public ActivityPermissionHelper(Activity host) {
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
        showRationaleDialog(this, rationale, positiveButton, negativeButton, theme, requestCode, perms);
    }

    @Override
    public Context getContext() {
        return getHost();
    }

    /**
     * Shows the rationale; the positive button asks helper for perms, the negative one just closes.
     */
    static void showRationaleDialog(final PermissionHelper<?> helper, String rationale, String positiveButton, String negativeButton, int theme, final int requestCode, final String... perms) {
        // theme is a theme resource id; EasyPermissions passes 0, which gives the context's
        // default alert dialog theme.
        new AlertDialog.Builder(helper.getContext(), theme)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button sends the system request. Since the dialog cannot be
                        // cancelled, the negative button is the only other way out, and it sends
                        // nothing, so no result callback follows.
                        helper.directRequestPermissions(requestCode, perms);
                    }
                })
                .setNegativeButton(negativeButton, null)
                .show();
    }
}
