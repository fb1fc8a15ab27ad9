package pub.devrel.easypermissions.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Chosen by g.a(Activity) on API 23 and above for a plain Activity.
 */
class a extends g<Activity> {
    public a(Activity host) {
        super(host);
    }

    @Override
    public void a(int requestCode, String... perms) {
        c().requestPermissions(perms, requestCode);
    }

    @Override
    public boolean a(String perm) {
        return c().shouldShowRequestPermissionRationale(perm);
    }

    @Override
    public void a(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        a(this, rationale, positiveButton, negativeButton, theme, requestCode, perms);
    }

    @Override
    public Context b() {
        return c();
    }

    /**
     * Shows the rationale; the positive button asks helper for perms, the negative one just closes.
     */
    static void a(final g<?> helper, String rationale, String positiveButton, String negativeButton, int theme, final int requestCode, final String... perms) {
        new AlertDialog.Builder(helper.b(), theme)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        helper.a(requestCode, perms);
                    }
                })
                .setNegativeButton(negativeButton, null)
                .show();
    }
}
