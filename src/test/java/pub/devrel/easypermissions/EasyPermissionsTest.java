/*
 * Tests the permission library's result dispatch and the menu's rationale path under Robolectric.
 * The first two tests feed result arrays straight to EasyPermissions.onRequestPermissionsResult
 * and compare the ordered list that a recording Receiver builds. The third starts MenuActivity
 * with the storage rationale flag set and checks that a dialog appears first, and that the request
 * is sent only after its positive button is pressed.
 */
package pub.devrel.easypermissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ellerio.truckcar.Host;
import com.ellerio.truckcar.MenuActivity;
import com.ellerio.truckcar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The permission library's result dispatch and its rationale path. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class EasyPermissionsTest {
    /**
     * G and D are the platform's grant and deny result codes, used to build the result arrays.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    /** Records what the library calls on it. */
    static class Receiver implements EasyPermissions.PermissionCallbacks {
        /**
         * Each callback appends one entry, and tests compare the whole list, so call order
         * matters.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            calls.add("granted " + requestCode + " " + perms);
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            calls.add("denied " + requestCode + " " + perms);
        }

        /**
         * This method is private, yet the all-granted test expects it to run for request code 7.
         */
        @AfterPermissionGranted(7)
        private void afterSeven() {
            calls.add("after 7");
        }

        /**
         * Code 8 is never requested, so the all-granted test expects this method not to run.
         */
        @AfterPermissionGranted(8)
        public void afterEight() {
            calls.add("after 8");
        }
    }

    @Test
    public void mixedResultsCallBothCallbacksAndNoAnnotatedMethod() {
        Receiver r = new Receiver();
        // Indexes 0 and 2 are granted, giving [a, c], and b is denied, so both callbacks fire in
        // that order and no annotated method runs.
        EasyPermissions.onRequestPermissionsResult(7, new String[]{"a", "b", "c"}, new int[]{G, D, G}, r);
        assertEquals(Arrays.asList("granted 7 [a, c]", "denied 7 [b]"), r.calls);
    }

    @Test
    public void allGrantedRunsOnlyTheMethodsOfThatRequestCode() {
        Receiver r = new Receiver();
        EasyPermissions.onRequestPermissionsResult(7, new String[]{"a", "b"}, new int[]{G, G}, r);
        assertEquals(Arrays.asList("granted 7 [a, b]", "after 7"), r.calls);
    }

    @Test
    public void rationaleIsShownBeforeTheMenuAsks() {
        Application app = Host.setUp(true, false);
        // With the rationale flag true for storage, the menu must show its dialog before asking.
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(menu);
        assertNull(shadow.getLastRequestedPermission());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.need_permission), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any posted work, so the request exists before it is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(125, shadow.getLastRequestedPermission().requestCode);
        // Both permissions are expected in one request, with coarse location first.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
    }
}
