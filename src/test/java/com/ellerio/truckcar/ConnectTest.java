package com.ellerio.truckcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.widget.ImageView;

import com.ellerio.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Job 4: the menu scans for the car, connects it, and scans again once it is gone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ConnectTest {
    @Test
    public void scansConnectsAndRescans() {
        Host.setUp(true, true);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        BluetoothGatt gatt = Host.connectCar("C8");
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = menu.findViewById(R.id.img_bluetooth);
        assertEquals("C8", AppConfig.deviceName);
        assertTrue(AppConfig.bleConnected);
        assertEquals(R.drawable.bluetooth_light, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfig.bleConnected);
        assertEquals(R.drawable.bluetooth_dark, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }
}
