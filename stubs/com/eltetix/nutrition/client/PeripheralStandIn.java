// Stand-in for a Bluetooth LE peripheral near the phone: an enabled adapter, a device that the scan finds, one
// service with one characteristic (read, write, notify, with its notification descriptor) on Robolectric's GATT.
package com.eltetix.nutrition.client;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.util.UUID;

public class PeripheralStandIn {
  private static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static BluetoothDevice device;
  private static BluetoothGattService service;

  public static void install(Context context, String address, String name, String serviceUuid, String characteristicUuid, String base64) {
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(characteristicUuid),
        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    c.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
    c.setValue(Base64.decode(base64, Base64.DEFAULT));
    service.addCharacteristic(c);
    // The peripheral accepts each connection a moment after it is asked for.
    shadowOf(device).setGattConnectionInterceptor(gatt -> { shadowOf(gatt).addDiscoverableService(service); new Handler(Looper.getMainLooper()).post(gatt::connect); });
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -58, SystemClock.elapsedRealtimeNanos()));
  }

  /** The peripheral sends a new value; it reaches the app only where notifications were enabled on the descriptor. */
  public static String notify(String base64) {
    for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
      for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
        BluetoothGattDescriptor d = c.getDescriptor(NOTIFY_DESCRIPTOR);
        if (d.getValue() == null || d.getValue()[0] == 0) return "notifications are off";
        c.setValue(Base64.decode(base64, Base64.DEFAULT));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
      }
    }
    return "sent";
  }

  /** What the app wrote last. */
  public static String written() {
    byte[] bytes = shadowOf(shadowOf(device).getBluetoothGatts().get(0)).getLatestWrittenBytes();
    return bytes == null ? "nothing" : Base64.encodeToString(bytes, Base64.NO_WRAP);
  }
}
