package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's shrunk class a (ActivityCompat), holding only the called
 * members.
 */
public class a {
    public static void a(Activity activity, String[] perms, int requestCode) {
        activity.requestPermissions(perms, requestCode);
    }

    public static boolean a(Activity activity, String perm) {
        return activity.shouldShowRequestPermissionRationale(perm);
    }
}
