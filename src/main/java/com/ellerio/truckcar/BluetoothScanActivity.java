/*
 * Toggles a status area between a scanning state, which shows a bluetooth icon and an animated
 * progress drawable, and a connected state, which shows a tank-level image. bindViews must run
 * after the layout is set: it looks up the three views, loads the animation and picks the starting
 * state from AppConfig.bleConnected. showScanDialog and hideScanDialog swap visibility and start
 * or stop the one shared animation. updateTankIcon maps tankLevel to a tank image.
 */
package com.ellerio.truckcar;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ellerio.code.EmptyMarker;
import com.ellerio.common.AppConfig;

public class BluetoothScanActivity extends Activity {
    public ImageView bluetoothIcon;
    public ImageView progressIcon;
    public ImageView tankIcon;
    /**
     * Null until bindViews loads it, which is why both show and hide check it before use.
     */
    private AnimationDrawable scanAnimation;

    protected boolean scanning;
    /**
     * Read only by updateTankIcon, so callers set it first and then call that method.
     */
    public int tankLevel;

    public EmptyMarker scanListener = new EmptyMarker() {
    };

    /**
     * Call this after setContentView so the views exist. AppConfig.bleConnected decides which state
     * is shown first.
     */
    public void bindViews() {
        bluetoothIcon = (ImageView) findViewById(R.id.img_bluetooth);
        progressIcon = (ImageView) findViewById(R.id.img_progress);
        tankIcon = (ImageView) findViewById(R.id.img_tank_val);

        scanAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_search_white);

        if (AppConfig.bleConnected) {
            hideScanDialog();
        } else {
            showScanDialog();
        }
    }

    public void showScanDialog() {
        Log.e("Brin", "showScanDialog=======");
        tankIcon.setVisibility(View.INVISIBLE);
        bluetoothIcon.setVisibility(View.VISIBLE);
        progressIcon.setVisibility(View.VISIBLE);
        bluetoothIcon.setImageResource(R.drawable.bluetooth_dark);

        // Skipping a running animation keeps a repeated show call from restarting it.
        if (scanAnimation != null && !scanAnimation.isRunning()) {
            progressIcon.setImageDrawable(scanAnimation);
            scanAnimation.start();
        }
    }

    public void hideScanDialog() {
        Log.e("Brin", "hideScanDialog--------");
        bluetoothIcon.setImageResource(R.drawable.bluetooth_light);

        if (scanAnimation != null && scanAnimation.isRunning()) {
            scanAnimation.stop();
        }

        bluetoothIcon.setVisibility(View.INVISIBLE);
        progressIcon.setVisibility(View.INVISIBLE);
        tankIcon.setVisibility(View.VISIBLE);
    }


    public void updateTankIcon() {
        // Only levels 0 to 4 change the image; any other value, for example 5 or -1, leaves the
        // current image as it was.
        if (tankLevel == 0)
            tankIcon.setImageResource(R.drawable.tank0);
        else if(tankLevel == 1)
            tankIcon.setImageResource(R.drawable.tank1);
        else if(tankLevel == 2)
            tankIcon.setImageResource(R.drawable.tank2);
        else if(tankLevel == 3)
            tankIcon.setImageResource(R.drawable.tank3);
        else if(tankLevel == 4)
            tankIcon.setImageResource(R.drawable.tank4);
    }
}
