package pub.devrel.easypermissions.a;

import android.content.Context;

/**
 * Chosen by g.a(android.support.v4.app.h) on API 23 and above.
 */
class h extends g<android.support.v4.app.h> {
    public h(android.support.v4.app.h host) {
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
