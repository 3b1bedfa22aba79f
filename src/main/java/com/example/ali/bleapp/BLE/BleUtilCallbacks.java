/*
 * Callbacks through which BleUtil reports connection, service discovery, reads, writes,
 * notifications and signal strength to the object that owns it, plus Null, whose methods all have
 * empty bodies. DeviceDetailsActivity implements every method and passes itself to BleUtil's
 * constructor. Where one of its callbacks touches views, it moves to the main thread with
 * runOnUiThread. One method, sendAdvancedRequests, is a request for the implementer to send bytes
 * rather than a report of an event.
 */
package com.example.ali.bleapp.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

// What BleUtil reports to the screen that drives it.
public interface BleUtilCallbacks {

    /**
     * The details screen leaves this empty, since it connects to a device already chosen in the
     * list.
     */
    void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record);

    void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device);

    void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device);

    /**
     * Carries no gatt or device; the details screen answers it by returning to the list with the
     * name "Clear Device".
     */
    void uiDeviceFirstConnectFailed();

    void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services);

    /**
     * sendData travels with the characteristics so the receiver can write it to the right one; the
     * details screen writes it to each characteristic whose name lookup gives BG Input Char.
     */
    void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                    List<BluetoothGattCharacteristic> chars, byte[] sendData);

    void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic characteristic);

    /**
     * The details screen acts only on rawValue, routing it by its first byte; the string, int and
     * timestamp forms go unused there.
     */
    void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                     BluetoothGattCharacteristic ch, String strValue, int intValue,
                                     byte[] rawValue, String timestamp);

    /**
     * No value is passed; the details screen treats it as the sign that its rows may be enabled
     * and commands taken.
     */
    void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                           BluetoothGattCharacteristic characteristic);

    void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                           BluetoothGattCharacteristic ch, String description);

    /**
     * status is the numeric code shown, together with description, in the details screen's toast.
     */
    void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                       BluetoothGattCharacteristic ch, String description, int status);

    void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi);

    /**
     * The implementer is expected to send these bytes; the details screen writes them through the
     * last discovered service.
     */
    void sendAdvancedRequests(byte[] sendData);

    // Does nothing for every callback; callers override the ones they need.
    class Null implements BleUtilCallbacks {
        public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record) {}
        public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {}
        public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {}
        public void uiDeviceFirstConnectFailed() {}
        public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {}
        public void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                               List<BluetoothGattCharacteristic> chars, byte[] sendData) {}
        public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                             BluetoothGattCharacteristic characteristic) {}
        public void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                                BluetoothGattCharacteristic ch, String strValue, int intValue,
                                                byte[] rawValue, String timestamp) {}
        public void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                      BluetoothGattCharacteristic characteristic) {}
        public void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                      BluetoothGattCharacteristic ch, String description) {}
        public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic ch, String description, int status) {}
        public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) {}
        /**
         * Also empty, so bytes handed to a Null instance are dropped rather than sent.
         */
        public void sendAdvancedRequests(byte[] sendData) {}
    }
}
