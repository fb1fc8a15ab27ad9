/*
 * Stands in for the phone under Robolectric so app code runs as on a device. setUp() prepares
 * media playback, binds the app's BluetoothLeService to a real instance, sets the adapter's state,
 * registers a fake media library and optionally grants permissions. connectCar() then plays the
 * car's side of a connection: it answers the app's running LE scan and offers a service with a
 * notify and a write characteristic. carSends() pushes status frames through the notify
 * characteristic that connectCar() stored. connectCar() must therefore come after the app has
 * started scanning, and carSends() after connectCar().
 */
package com.ellerio.truckcar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.ellerio.common.BluetoothLeService;
import com.ellerio.common.GattUuids;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The host's part under Robolectric: the phone's media, Bluetooth, permissions and media library.
 */
public final class Host {
    /** Rows of the fake media library: id, title, path. */
    public static final List<Object[]> songs = new ArrayList<>();

    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Stands in for the phone's MediaStore provider. */
    public static class FakeMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only the columns the caller asked for; RowBuilder.add(name, value)
            // ignores names that are not among them. Selection, arguments and order are ignored,
            // so every song is always returned.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] song : songs) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add("_id", song[0]).add("title", song[1]).add("_data", song[2]);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // An empty bundle rather than null, for callers that read the result of call().
            return new Bundle();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The car's notify characteristic, through which it reports its status. */
    public static BluetoothGattCharacteristic notifier;

    /**
     * A car with this name shows up in the app's running scan; its GATT connection opens and its
     * services are discovered. Returns the connection, whose written bytes are the app's frames.
     */
    public static BluetoothGatt connectCar(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        // The app's one registered scan callback receives the car with RSSI -50 and an empty scan
        // record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        // The first GATT the app opened for this device: the app must connect while handling
        // onLeScan, or this list is empty.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattUuids.SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifier = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.NOTIFY_B),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client-configuration descriptor lets the app enable notifications on this
        // characteristic.
        notifier.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.DESCRIPTOR_CCCD),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattUuids.WRITE_C),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is found only when the app calls discoverServices; notifyConnection then
        // sends the connected state to the app's callback.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    /** The car reports a status frame. */
    public static void carSends(BluetoothGatt gatt, byte... frame) {
        notifier.setValue(frame);
        // The value is set first because the app's onCharacteristicChanged reads it from the
        // characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifier);
    }

    /** Audio, the Bluetooth service binding and the media library; Bluetooth is on when asked. */
    public static Application setUp(boolean bluetoothOn, boolean permissionsGranted) {
        Application app = RuntimeEnvironment.getApplication();
        // Every media source reports a 1000 ms duration and no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A bind to BluetoothLeService returns the binder of a real service instance built by
        // Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Registered under the "media" authority, the one the platform's MediaStore uses, so the
        // app's media queries reach FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        if (permissionsGranted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
            // as on a start with the permission already held
            MyApplication.getInstance().initMusicList();
        }
        return app;
    }
}
