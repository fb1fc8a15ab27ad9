package android.support.v4.app;

/**
 * Stand-in for the support library's shrunk class m (FragmentManager), holding only the called
 * members (none).
 */
public class m {
}
