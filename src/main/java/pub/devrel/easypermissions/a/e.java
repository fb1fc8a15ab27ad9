package pub.devrel.easypermissions.a;

import android.app.Fragment;
import android.content.Context;

/**
 * Chosen by g.a(Fragment) on API 23 and above; h reuses it for the support Fragment.
 */
class e<T extends Fragment> extends g<T> {
    public e(T host) {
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
        a.a(this, rationale, positiveButton, negativeButton, theme, requestCode, perms);
    }

    @Override
    public Context b() {
        return c().getActivity();
    }
}
