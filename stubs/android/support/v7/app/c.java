package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.m;

/**
 * Stand-in for the support library's shrunk class c (AppCompatActivity), holding only the called
 * members.
 */
public class c extends Activity {
    public m f() {
        return new m();
    }
}
