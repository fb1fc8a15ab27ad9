/*
 * Runs at most one BLE scan at a time on the adapter that init stores. On the first result whose
 * name exactly equals one of the car names, it stops the scan, records the name in
 * AppConfig.deviceName and asks AppConfig.bleService to connect to that address. init must run
 * before startScan, or startScan does nothing.
 */
package com.ellerio.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Scans for the car and connects the first device named C8, App_Driver or Jeep.
 */
public class BluetoothScanner {
    private static final String[] CAR_NAMES = {"C8", "App_Driver", "Jeep"};
    private static BluetoothAdapter adapter;
    private static boolean scanning;

    private static final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            for (String carName : CAR_NAMES) {
                // The scanning check drops results that arrive after the scan has stopped, so one
                // scan leads to at most one connect.
                if (carName.equals(name) && scanning) {
                    stopScan();
                    AppConfig.deviceName = name;
                    if (AppConfig.bleService != null) {
                        AppConfig.bleService.connect2(0, device.getAddress());
                    }
                    return;
                }
            }
        }
    };

    public static void init(Activity activity) {
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static void startScan() {
        if (adapter == null || scanning) {
            return;
        }
        // The flag takes startLeScan's result, so a refused start leaves scanning false and a
        // later call can try again.
        scanning = adapter.startLeScan(scanCallback);
    }

    public static void stopScan() {
        if (adapter == null || !scanning) {
            return;
        }
        scanning = false;
        adapter.stopLeScan(scanCallback);
    }
}
