/*
 * Checks runtime permissions, asks for them through the PermissionHelper chosen for the host, and
 * routes results back to receivers. The host's own onRequestPermissionsResult must forward its
 * arguments and receivers to the method here. That method splits the permissions into granted and
 * denied, notifies each PermissionCallbacks receiver, and runs the matching annotated methods once
 * everything is granted.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.helper.PermissionHelper;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        // Before API 23 permissions are granted at install time, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // An empty perms array passes as granted.
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for perms, showing rationale first where the system says so.
     */
    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        PermissionHelper.newInstance(host).requestPermissions(rationale, host.getString(android.R.string.ok), host.getString(android.R.string.cancel), 0, requestCode, perms);
    }

    /**
     * Hands the result to each receiver's PermissionCallbacks and, when all are granted, runs its
     * methods marked @AfterPermissionGranted(requestCode).
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // grantResults is read at the same index, so it must be at least as long as permissions.
        // An empty result calls neither callback and runs no annotated method.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            // Annotated methods run only when every permission was granted. This applies to each
            // receiver, including one that does not implement PermissionCallbacks.
            if (!granted.isEmpty() && denied.isEmpty()) {
                // getDeclaredMethods sees only the receiver's own class, so an annotated method
                // inherited from a superclass is not run. setAccessible lets private methods run,
                // and an exception thrown inside one comes back wrapped in a RuntimeException.
                for (Method method : receiver.getClass().getDeclaredMethods()) {
                    AfterPermissionGranted ann = method.getAnnotation(AfterPermissionGranted.class);
                    if (ann != null && ann.value() == requestCode) {
                        try {
                            method.setAccessible(true);
                            method.invoke(receiver);
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }
}
