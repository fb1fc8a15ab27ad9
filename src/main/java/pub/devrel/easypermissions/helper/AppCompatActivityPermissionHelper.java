/*
 * Binds PermissionHelper to a host of type android.support.v7.app.c. Requests and rationale checks
 * are forwarded to the static a.a overloads in android.support.v4.app. The host's f() is returned
 * as the fragment manager of type m.
 */
package pub.devrel.easypermissions.helper;

import android.content.Context;
import android.support.v4.app.m;

/**
 * Chosen by PermissionHelper.newInstance(Activity) on API 23 and above when the activity is an android.support.v7.app.c.
 */
class AppCompatActivityPermissionHelper extends BaseSupportPermissionsHelper<android.support.v7.app.c> {
    public AppCompatActivityPermissionHelper(android.support.v7.app.c host) {
        super(host);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        android.support.v4.app.a.a(getHost(), perms, requestCode);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String perm) {
        return android.support.v4.app.a.a(getHost(), perm);
    }

    @Override
    public Context getContext() {
        return getHost();
    }

    @Override
    public m getSupportFragmentManager() {
        return getHost().f();
    }
}
