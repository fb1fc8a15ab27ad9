/*
 * Drives the menu screen's Bluetooth life cycle through Robolectric's shadow adapter and GATT.
 * Host sets up the fake phone and makes the car appear and connect. The test reads the results
 * from AppConfig's static fields, the menu's Bluetooth icon and the adapter's registered LE scan
 * callbacks. The second test adds an extra characteristic after connection and re-runs service
 * discovery so the app sees it.
 */
package com.ellerio.truckcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;
import android.widget.ImageView;

import com.ellerio.common.AppConfig;
import com.ellerio.common.BluetoothScanner;
import com.ellerio.common.GattUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.UUID;

/** The menu scans for the car, connects it, and scans again once it is gone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ConnectTest {
    @Test
    public void scansConnectsAndRescans() {
        // Bluetooth is on and permissions are granted, so the menu can start scanning without
        // prompting.
        Host.setUp(true, true);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Two seconds of main-looper time let the menu's delayed start of the scan run; exactly
        // one LE scan callback must then be registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // Host.connectCar feeds the car through that single scan callback, so the scan must
        // already be running here.
        BluetoothGatt gatt = Host.connectCar("C8");
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = menu.findViewById(R.id.img_bluetooth);
        assertEquals("C8", AppConfig.deviceName);
        assertTrue(AppConfig.bleConnected);
        assertEquals(R.drawable.bluetooth_light, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A connected car ends the scan: no scan callbacks remain.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // The address matches the fixed one Host.connectCar gives the car.
        shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfig.bleConnected);
        assertEquals(R.drawable.bluetooth_dark, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Losing the car restores the dark icon and registers exactly one new scan callback.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    /** A write characteristic that takes only acknowledged writes gets them. */
    @Test
    public void writesWithResponseWhereTheCarTakesNoOther() {
        BluetoothScanner.stopScan(); // a scan left running by an earlier test would hide the car
        Host.setUp(true, true);
        Robolectric.buildActivity(MenuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BluetoothGatt gatt = Host.connectCar("C8");
        shadowOf(Looper.getMainLooper()).idle();
        // This characteristic has only PROPERTY_WRITE and no write-without-response property, so
        // an acknowledged write is the only kind it takes.
        BluetoothGattCharacteristic acked = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.WRITE_A),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        gatt.getServices().get(0).addCharacteristic(acked);
        // The app's callback is called again by hand, so it finds the characteristic that was
        // added after the first discovery.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        AppConfig.bleService.writeCharacteristic2(0, new byte[]{1});
        // WRITE_TYPE_DEFAULT is the acknowledged (with response) write type.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, acked.getWriteType());
    }
}
