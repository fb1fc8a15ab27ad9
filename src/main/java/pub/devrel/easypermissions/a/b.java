package pub.devrel.easypermissions.a;

import android.content.Context;
import android.support.v4.app.m;

/**
 * Chosen by g.a(Activity) on API 23 and above when the activity is an android.support.v7.app.c.
 */
class b extends d<android.support.v7.app.c> {
    public b(android.support.v7.app.c host) {
        super(host);
    }

    @Override
    public void a(int requestCode, String... perms) {
        android.support.v4.app.a.a(c(), perms, requestCode);
    }

    @Override
    public boolean a(String perm) {
        return android.support.v4.app.a.a(c(), perm);
    }

    @Override
    public Context b() {
        return c();
    }

    @Override
    public m a() {
        return c().f();
    }
}
