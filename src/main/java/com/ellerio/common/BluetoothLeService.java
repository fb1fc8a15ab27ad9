/*
 * Runs a bound Android service that manages one Bluetooth LE link, held in slot 0 of the parallel
 * per-slot arrays for GATT handle, address, connection state, RSSI and chosen characteristics.
 * Callers bind and obtain the service through LocalBinder, call initialize once, then connect2,
 * and later disconnect2 or close2. The GATT callback turns connection and data events into
 * broadcast intents that carry the slot index. After a connection, service discovery runs and
 * findCharacteristics picks the notify and write characteristics. setNotification and
 * writeCharacteristic2 then use the characteristics that were picked. Two receivers, registered in
 * initialize and unregistered in onUnbind, log bond changes and answer pairing requests for the
 * connected address.
 */
package com.ellerio.common;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {

  private final static String TAG = "BluetoothLeService";

  private BluetoothManager manager;

  private BluetoothAdapter adapter;

  /**
   * Every per-slot array has length 1, and each public method rejects any index other than 0, so
   * only one device can be tracked at a time.
   */
  private BluetoothGatt[] gatts = new BluetoothGatt[1]; // GATT连接
  private String[] addresses = new String[1]; // 连接地址
  /**
   * Holds BluetoothProfile state constants. connect2 sets CONNECTING, the callback sets CONNECTED
   * or DISCONNECTED, and disconnect2 and close2 set DISCONNECTED.
   */
  private int[] connectionStates = new int[1]; // 连接状态0=blue is disconnected,2=blue
                                               // is connected
  public int[] rssiValues = new int[1];

  // 指定特征值
  private BluetoothGattCharacteristic[] notifyCharacteristics = new BluetoothGattCharacteristic[1]; // 接收的特征值
  private BluetoothGattCharacteristic[] writeCharacteristics = new BluetoothGattCharacteristic[1]; // 发送的特征值

  /**
   * Compared with characteristic UUIDs in setNotification and writeCharacteristic2.
   * findCharacteristics instead compares the raw strings ignoring case.
   */
  public final static UUID notifyUuidA = UUID.fromString(GattUuids.NOTIFY_A);
  public final static UUID notifyUuidB = UUID.fromString(GattUuids.NOTIFY_B);
  public final static UUID notifyUuidC = UUID.fromString(GattUuids.NOTIFY_C);
  public final static UUID notifyUuidD = UUID.fromString(GattUuids.NOTIFY_D);
  public final static UUID writeUuid = UUID.fromString(GattUuids.WRITE_C);


  // 连接状态回调
  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // Callbacks from a GATT that is no longer stored, for example after close2 nulled the slot,
      // map to -1 and are ignored.
      int index = indexForGatt(gatt);
      Log.e("BleDebug", "onConnectionStateChange==" + index);
      if (index < 0) return;

      if (newState == BluetoothProfile.STATE_CONNECTED) {
        connectionStates[index] = BluetoothProfile.STATE_CONNECTED;
        broadcastUpdate(index, "com.jesstech.bluetooth.le.ACTION_GATT_CONNECTED");

        Log.e(TAG, "Connected to GATT server.");
        // Attempts to discover services after successful connection.
        boolean discoveryStarted = gatts[index].discoverServices();
        Log.e(TAG, "Attempting to start service discovery:" + discoveryStarted);

      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        // This also resets the state when the device drops the link by itself, not only after
        // disconnect2.
        connectionStates[index] = BluetoothProfile.STATE_DISCONNECTED;
        Log.e(TAG, "Disconnected from GATT server.");
        broadcastUpdate(index, "com.jesstech.bluetooth.le.ACTION_GATT_DISCONNECTED");

      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      int index = indexForGatt(gatt);
      if (index < 0) return;

      if (status == BluetoothGatt.GATT_SUCCESS) {
        // 寻找指定的特征值
        findCharacteristics(index, gatts[index].getServices());
        broadcastUpdate(index, "com.jesstech.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
      } else {
        Log.e(TAG, "onServicesDiscovered received: " + status);
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
        int status) {
      int index = indexForGatt(gatt);
      if (index < 0) return;

      if (status == BluetoothGatt.GATT_SUCCESS) {
        broadcastCharacteristic(index, "com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
      int index = indexForGatt(gatt);
      if (index < 0) return;

      // Notifications use the same DATA_AVAILABLE action as reads, so receivers cannot tell them
      // apart.
      broadcastCharacteristic(index, "com.jesstech.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
      super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
      int index = indexForGatt(gatt);
      if (index < 0) return;
      // A negative RSSI in dBm, stored whatever the status value is.
      rssiValues[index] = rssi;
    }

  };

  public final IBinder binder = new LocalBinder();

  // 广播消息
  private void broadcastCharacteristic(int index, final String action,
      final BluetoothGattCharacteristic characteristic) {
    final Intent intent = new Intent(action);

    // The slot index goes on every intent so that receivers can tell which link sent it.
    intent.putExtra("com.jesstech.bluetooth.le.EXTRA_INDEX", index);
    final byte[] data = characteristic.getValue();
    // EXTRA_DATA is left out for a null or empty value, so receivers must allow for it being
    // missing.
    if (data != null && data.length > 0) {
      intent.putExtra("com.jesstech.bluetooth.le.EXTRA_DATA", data);
    }
    // Only a value of exactly three bytes equal to 234, 107 and 60, read unsigned through the 0xff
    // masks, sets the shared AppConfig.dataReady flag. Nothing in this service resets it. The
    // intent is sent either way.
    if (data != null && data.length == 3) {
      int b0 = data[0] & 0xff; // 234
      int b1 = data[1] & 0xff; // 107
      int b2 = data[2] & 0xff; // 60
      if (b0 == 234 && b1 == 107 && b2 == 60) {
        AppConfig.dataReady = true;
      }
    }
    sendBroadcast(intent);
  }

  /**
   * Skips every service whose UUID string differs, ignoring case, from GattUuids.SERVICE. Inside
   * the matching service, it checks each characteristic for the notify and write roles on its own,
   * so one characteristic can fill both.
   */
  private void findCharacteristics(int index, List<BluetoothGattService> gattServices) {
    if (index < 0 || index >= 1) return;

    // Loops through available GATT Services.// 遍历发现的服务,用于筛选我们想要的特征值
    if (gattServices == null) return;
    for (BluetoothGattService gattService : gattServices) {

      if (gattService.getUuid().toString().compareToIgnoreCase(GattUuids.SERVICE) != 0) continue;

      final List<BluetoothGattCharacteristic> gattCharacteristics =
          gattService.getCharacteristics();

      // Loops through available Characteristics.
      for (final BluetoothGattCharacteristic characteristic : gattCharacteristics) {
        final int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
          // NOTIFY_A is not among the UUIDs accepted here. If several of B, C and D match,
          // notifications are enabled for each one as it is found, but the slot keeps only the
          // last.
          if (characteristic.getUuid().toString()
              .compareToIgnoreCase(GattUuids.NOTIFY_B) == 0||
              characteristic.getUuid().toString()
              .compareToIgnoreCase(GattUuids.NOTIFY_C) == 0||
              characteristic.getUuid().toString()
              .compareToIgnoreCase(GattUuids.NOTIFY_D) == 0) {
            Log.e("BleDebug", "INDEX=" + index + ", got NOTIFY characteristic ---- ");
            notifyCharacteristics[index] = characteristic;
            setNotification(index, true);
          }
        }

        // Either write property qualifies. writeCharacteristic2 later chooses the write type from
        // these same properties.
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
            || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
          if (characteristic.getUuid().toString()
              .compareToIgnoreCase(GattUuids.WRITE_A) == 0
              || characteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_B) == 0
              || characteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_C) == 0) {
            writeCharacteristics[index] = characteristic;
            Log.e("BleDebug", "INDEX=" + index + ", got WRITE characteristic ---- ");
          }
        }

      }
    }
  }

  // 广播消息
  private void broadcastUpdate(int index, final String action) {
    final Intent intent = new Intent(action);
    intent.putExtra("com.jesstech.bluetooth.le.EXTRA_INDEX", index);
    sendBroadcast(intent);
  }

  /**
   * Matches the pairing device against the address stored by connect2, ignoring case. This limits
   * PIN entry to the device this service is connecting to.
   */
  private boolean isRequestedAddress(BluetoothDevice device) {
    if (device == null || device.getAddress() == null) return false;
    for (int i = 0; i < 1; i++) {
      if (addresses[i] != null && addresses[i].equalsIgnoreCase(device.getAddress())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matches on device address rather than object identity, ignoring case. Returns -1 when no
   * stored GATT has the same address.
   */
  public final int indexForGatt(BluetoothGatt gatt) {
    for (int i = 0; i < 1; i++) {
      if (gatts[i] != null && gatts[i].getDevice() != null && gatts[i].getDevice().getAddress()
          .equalsIgnoreCase(gatt.getDevice().getAddress())) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Used only to make log lines readable. Unlisted values give "UNKNOWN".
   */
  protected String pairingVariantName(int variant) {
    switch (variant) {
      case BluetoothDevice.PAIRING_VARIANT_PIN:
        return "PAIRING_VARIANT_PIN";
      case 1:
        return "PAIRING_VARIANT_PASSKEY";
      case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
        return "PAIRING_VARIANT_PASSKEY_CONFIRMATION";
      case 3:
        return "PAIRING_VARIANT_CONSENT";
      case 4:
        return "PAIRING_VARIANT_DISPLAY_PASSKEY";
      case 5:
        return "PAIRING_VARIANT_DISPLAY_PIN";
      case 6:
        return "PAIRING_VARIANT_OOB_CONSENT";
      default:
        return "UNKNOWN";
    }
  }

  /**
   * setCharacteristicNotification only enables delivery on the phone. The peripheral starts
   * sending only after the client configuration descriptor is written, so both steps are needed.
   */
  public void setNotification(int index, boolean enable) {
    if (index < 0 || index >= 1) return;

    if (adapter == null || gatts[index] == null) {
      Log.w(TAG, "BluetoothAdapter not initialized");
      return;
    }

    BluetoothGattCharacteristic characteristic = notifyCharacteristics[index];

    gatts[index].setCharacteristicNotification(characteristic, enable);

    // For NOTIFY_A the descriptor is written without a null check. For B, C and D it is written
    // only when present.
    if (notifyUuidA.equals(characteristic.getUuid())) {
      BluetoothGattDescriptor desc = characteristic.getDescriptor(UUID.fromString(GattUuids.DESCRIPTOR_CCCD));
      // The enable value is written whatever the enable argument is.
      desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      gatts[index].writeDescriptor(desc);
    }
    if (notifyUuidB.equals(characteristic.getUuid())
        || notifyUuidC.equals(characteristic.getUuid())
        || notifyUuidD.equals(characteristic.getUuid())) {
      BluetoothGattDescriptor desc = characteristic.getDescriptor(UUID.fromString(GattUuids.DESCRIPTOR_CCCD));
      if (desc != null) {
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatts[index].writeDescriptor(desc);
      }
    }

  }

  /**
   * Does nothing until findCharacteristics has stored a write characteristic for the slot.
   */
  public void writeCharacteristic2(int index, byte[] values) {
    if (index < 0 || index >= 1) return;

    if (adapter == null || gatts[index] == null) {
      return;
    }

    BluetoothGattCharacteristic characteristic = writeCharacteristics[index];
    if (characteristic == null) return;

    final int charaProp = characteristic.getProperties();

    // The default is the write type the characteristic supports. For example, properties with
    // WRITE_NO_RESPONSE give an unacknowledged write, while WRITE alone gives an acknowledged one.
    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
      characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    } else {
      characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    // The characteristic matching writeUuid always uses acknowledged writes, whatever its
    // properties allow.
    if (writeUuid.equals(characteristic.getUuid())) {
      characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    characteristic.setValue(values);
    // The call only queues the write. Its outcome reaches onCharacteristicWrite, which takes no
    // further action.
    gatts[index].writeCharacteristic(characteristic);
  }


  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {

    // These receivers are registered in initialize, so that method must have run before the
    // service is unbound.
    unregisterReceiver(bondStateReceiver);
    unregisterReceiver(pairingRequestReceiver);
    // Releases the GATT handles but leaves the addresses and connection states unchanged.
    closeAll();

    return super.onUnbind(intent);
  }

  public class LocalBinder extends Binder {
    public BluetoothLeService getService() {
      return BluetoothLeService.this;
    }
  }

  protected void setDevicePin(BluetoothDevice device, int variant) {
    // Sends a fixed six-digit PIN for every pairing variant. The variant argument is not used.
    byte[] pinBytes = new byte[]{'1', '2', '3', '4', '5', '6'};
    device.setPin(pinBytes);
  }

  public boolean initialize() {

    if (manager == null) {
      // The BluetoothManager is fetched once and reused on later calls. The adapter is fetched
      // again each time.
      manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      if (manager == null) {
        Log.e(TAG, "Unable to initialize BluetoothManager.");
        return false;
      }
    }

    adapter = manager.getAdapter();
    if (adapter == null) {
      Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
      return false;
    }

    // Resets the state of every slot, so isDisconnected reports true before any connection
    // attempt.
    for (int i = 0; i < 1; i++) {
      connectionStates[i] = BluetoothProfile.STATE_DISCONNECTED;
    }

    // Registers the bond and pairing receivers on each successful call. onUnbind removes them.
    registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    registerReceiver(pairingRequestReceiver,
        new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));

    return true;
  }

  public boolean connect2(int index, final String address) {
    if (index < 0 || index >= 1) return false;

    if (adapter == null || address == null) {
      Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
      return false;
    }

    // Previously connected device. Try to reconnect.
    if (addresses[index] != null && address.equals(addresses[index]) && gatts[index] != null) {
      Log.e(TAG, "Trying to use an existing mBluetoothGatt for connection.");
      if (gatts[index].connect()) {
        connectionStates[index] = BluetoothProfile.STATE_CONNECTING;
        return true;
      } else {
        return false;
      }
    }

    final BluetoothDevice device = adapter.getRemoteDevice(address);
    if (device == null) {
      Log.e(TAG, "Device not found.  Unable to connect.");
      return false;
    }

    // We want to directly connect to the device, so we are setting the
    // autoConnect parameter to false.

    Log.e(TAG, "Trying to create a new connection------------------------>>>>>>>>>>>>>>>>>>");
    // The state is set to CONNECTING before the GATT exists. It stays there if the reflective path
    // below fails and returns false.
    connectionStates[index] = BluetoothProfile.STATE_CONNECTING;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android O on, callbacks are delivered through a Handler on the main looper, so the
      // callback code runs on the main thread.
      Handler handler = new Handler(AppConfig.appContext.getMainLooper());
      // autoConnect is false in every branch, so each attempt is a direct connection that fails
      // when the device is out of range.
      gatts[index] = device.connectGatt(AppConfig.appContext, false, gattCallback,
          BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      gatts[index] = device.connectGatt(AppConfig.appContext, false, gattCallback,
          BluetoothDevice.TRANSPORT_LE);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      // 要使用隐藏API 就必须要有API，这里注解只代表这个类是API 没有才会出来
      // 于是我们需要用反射获取这个隐藏的API
      try {
        // On API levels 20 to 22, the LE-transport connectGatt overload and the TRANSPORT_LE
        // constant are found through reflection. Any failure makes connect2 return false with no
        // GATT stored.
        Method connectGattMethod = device.getClass()
            .getDeclaredMethod("connectGatt", new Class[]{Context.class, Boolean.TYPE,
                BluetoothGattCallback.class, Integer.TYPE});
        int transport = device.getClass().getDeclaredField("TRANSPORT_LE")
            .getInt(null);
        gatts[index] =
            (BluetoothGatt) connectGattMethod.invoke(device, new Object[]{AppConfig.appContext, false, gattCallback,
                transport});
      } catch (Exception error) {
        Log.getStackTraceString(error);
        return false;
      }
    } else {
      gatts[index] = device.connectGatt(AppConfig.appContext, false, gattCallback);
    }

    // The address is recorded only after a GATT has been created. isRequestedAddress and the
    // reconnect check depend on it.
    addresses[index] = address;

    return true;
  }

  /**
   * Used only for logging. Unknown values, including the -1 default from a missing extra, give
   * "UNKNOWN".
   */
  protected String bondStateName(int state) {
    switch (state) {
      case BluetoothDevice.BOND_NONE:
        return "BOND_NONE";
      case BluetoothDevice.BOND_BONDING:
        return "BOND_BONDING";
      case BluetoothDevice.BOND_BONDED:
        return "BOND_BONDED";
      default:
        return "UNKNOWN";
    }
  }

  public void closeAll() {
    // Unlike close2, this leaves connectionStates unchanged, so isDisconnected can still report
    // the earlier state.
    for (int i = 0; i < 1; i++) {
      if (gatts[i] != null) {
        gatts[i].close();
        gatts[i] = null;
      }
    }
  }

  public boolean isConnected(int index) {
    if (index < 0 || index >= 1) return false;

    // A slot with no GATT counts as not connected, even if its stored state says connected.
    if (adapter == null || gatts[index] == null) return false;

    return (connectionStates[index] == BluetoothProfile.STATE_CONNECTED);
  }

  public boolean isDisconnected(int index) {
    if (index < 0 || index >= 1) return false;

    // When the adapter is missing, this returns false, and isConnected returns false as well, so
    // both checks can fail together.
    if (adapter == null) return false;

    return (connectionStates[index] == BluetoothProfile.STATE_DISCONNECTED);
  }

  public void disconnect2(int index) {
    Log.e(TAG, "disconnect==" + index);
    if (index < 0 || index >= 1) return;

    if (adapter == null || gatts[index] == null) {
      Log.w(TAG, "BluetoothAdapter not initialized");
      return;
    }

    // The state is set right away rather than when the callback arrives. The GATT is kept, so
    // connect2 with the same address can reconnect through it.
    gatts[index].disconnect();
    connectionStates[index] = BluetoothProfile.STATE_DISCONNECTED;
  }

  public void close2(int index) {
    Log.e(TAG, "close==" + index);
    if (index < 0 || index >= 1) return;

    // Close does not require an initialized adapter. After it, callbacks from the closed GATT map
    // to index -1.
    if (gatts[index] == null) return;
    gatts[index].close();
    gatts[index] = null;
    connectionStates[index] = BluetoothProfile.STATE_DISCONNECTED;
  }


  private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // A missing extra reads as -1 and falls through to the default branch.
      int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
      int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
      Log.e("BleDebug",
          "[Broadcast] Action received: " + BluetoothDevice.ACTION_BOND_STATE_CHANGED + ", bond state changed to: "
              + bondStateName(bondState) + " (" + bondState + ")");
      switch (bondState) {
        case BluetoothDevice.BOND_BONDING:
          // Bonding...
          Log.e("LE", "BOND_BONDING");
          break;
        case BluetoothDevice.BOND_BONDED:
          // Bonded...
          Log.e("LE", "Device bonded");
          if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
          }
          break;
        case BluetoothDevice.BOND_NONE:
          Log.e("LE", "BOND_NONE");
          break;
        default:
          break;
      }
    }

  };

  private final BroadcastReceiver pairingRequestReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // A missing variant extra reads as 0, which is the PIN variant.
      int pairingVariant =
          intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0);
      Log.e("LE",
          "[Broadcast] Action received: " + BluetoothDevice.ACTION_PAIRING_REQUEST
              + ", pairing variant: " + pairingVariantName(pairingVariant) + " (" + pairingVariant
              + ")");
      // Requests from any other device get no answer from this service.
      if (isRequestedAddress(bondDevice)) {
        setDevicePin(bondDevice, pairingVariant);
      }

    }
  };
}
