package pub.devrel.easypermissions.helper;

/**
 * Chosen by PermissionHelper.newInstance(android.support.v4.app.h) on API 23 and above.
 */
class SupportFragmentPermissionHelper extends FrameworkFragmentPermissionHelper<android.support.v4.app.h> {
    public SupportFragmentPermissionHelper(android.support.v4.app.h host) {
        super(host);
    }
}
