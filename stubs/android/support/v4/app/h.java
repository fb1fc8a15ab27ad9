package android.support.v4.app;

/**
 * Stand-in for the support library's shrunk class h (Fragment), holding only the called members:
 * requestPermissions, shouldShowRequestPermissionRationale and getActivity, taken from
 * android.app.Fragment.
 */
public class h extends android.app.Fragment {
}
