/*
 * Starts the app the way a launcher would and reports on the menu it shows, asserting nothing. It
 * resolves the launch intent's activity and idles three seconds. It then prints the screen class,
 * car type, version label, Bluetooth icon resource and whether a BLE scan began. Finally it draws
 * the window into target/menu.png.
 */
package com.ellerio.truckcar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellerio.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric: opens the launcher activity, prints what the menu shows and
 * writes target/menu.png. Run with: mvn -B -q test -Dtest=MenuStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuStart {
    @Test
    public void start() throws Exception {
        Application app = Host.setUp(true, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the package's launch intent rather than named here, so
        // the output shows whichever activity the package starts with.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity menu = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ImageView bluetooth = menu.findViewById(R.id.img_bluetooth);
        System.out.println("screen:        " + menu.getClass().getSimpleName());
        System.out.println("car type:      " + AppConfig.carType);
        System.out.println("version label: " + ((TextView) menu.findViewById(R.id.lbl_version)).getText());
        System.out.println("bluetooth:     " + app.getResources().getResourceEntryName(shadowOf(bluetooth.getDrawable()).getCreatedFromResId()));
        // True when a single LE scan callback is registered with the default Bluetooth adapter.
        System.out.println("scan started:  " + (shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback() != null));

        View root = menu.getWindow().getDecorView();
        // Under NATIVE graphics mode this drawing produces real pixels; the bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen drawn:  target/menu.png");
    }
}
