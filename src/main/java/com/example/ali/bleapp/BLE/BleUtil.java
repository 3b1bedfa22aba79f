/*
 * Wraps one Android BLE session for the app's screens: it scans, connects to a device by address,
 * discovers services, and then runs a request and reply exchange in which one opcode byte and the
 * service's characteristics are handed to the callback, and each reply is read back and decoded.
 * Results leave mainly through the BleUtilCallbacks object, plus a preference value and static
 * fields on the activities. selectedCommand, statusReqCommand and a set of boolean flags carry the
 * exchange's state between the GATT callbacks, and each callback picks the next request from that
 * state and the reply's first byte. After connection, services are discovered and the Device
 * Information values are read in the order firmware, hardware, serial number, which sets
 * isExtended3GetSupported. A repeating status get follows, and its first reply registers for
 * notifications. Two Handlers time RSSI polling and a write watchdog that disconnects when a
 * status get gets no write result within 1.5 seconds.
 */
package com.example.ali.bleapp.BLE;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.example.ali.bleapp.AdvancedActivity;
import com.example.ali.bleapp.DeviceDetailsActivity;
import com.example.ali.bleapp.Utils.PreferenceUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

// Management object that encapsulates BLE actions together
public class BleUtil implements Serializable {

    // Constants
    private static final int RSSI_UPDATE_TIME_INTERVAL = 1500;  // 1.5 seconds
    /**
     * Delay in milliseconds before the write watchdog in writeDataToCharacteristic checks whether
     * a write result arrived; the RSSI interval above paces each readRemoteRssi call in the same
     * unit.
     */
    private static final int WRITE_REQUEST_TIME_INTERVAL = 1500;  // 1.5 seconds

    // Static variables
    public static boolean isDeviceConnected = false;
    /**
     * Static, so every instance and screen shares it, and initialize resets it to false. When
     * true, getCharacteristicValue acts on every reply instead of skipping data replies during a
     * status poll. A reply starting with 37 sets it, so the status get that follows is handled the
     * same way.
     */
    public static boolean isRequestFromAdvancedActivity = false;

    /**
     * One static instance serves every BleUtil built with a null callback, so bleCallback is never
     * null after the two-argument constructor.
     */
    private static final BleUtilCallbacks NULL_CALLBACK = new BleUtilCallbacks.Null();

    // members
    private Activity parentContext = null;

    /**
     * Set by connect and stopConnect as soon as the adapter and address pass the precondition,
     * even when no connection is started afterwards; it is also the address passed to
     * getRemoteDevice.
     */
    public String connectedDeviceAddress = "";
    private BluetoothManager btManager = null;
    private BluetoothAdapter btAdapter = null;
    /**
     * btDevice is replaced on every fresh connectGatt. btGatt is kept across disconnect so a later
     * connect to the same address can reuse it, and only close sets it back to null.
     */
    public BluetoothDevice btDevice = null;
    public BluetoothGatt btGatt = null;
    /**
     * The last non-null service passed to getCharacteristicsForService; follow-up requests from
     * the write, read and descriptor callbacks are sent through it.
     */
    private BluetoothGattService btSelectedService = null;
    /**
     * Command of the request in flight. getCharacteristicsForService records it from the first
     * data byte, except for the status get that matches isExtended3GetSupported, so a status poll
     * leaves the previous command in place. The write callback's switch, the reply checks in
     * getCharacteristicValue and the watchdog all branch on it.
     */
    public DefinedEnums.OpCodes selectedCommand = DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET;
    /**
     * Second data byte of the last I2C_OP_DEVICE_CONTROL_SET request. onCharacteristicWrite and
     * onCharacteristicRead use it to tell the calibration controls apart from an oil reset and the
     * other control types.
     */
    public int selectedDeviceCtlType = DefinedEnums.DeviceControlTypes.I2C_START_CALIBRATION;
    /**
     * The kind of repeating request that the status block at the end of onCharacteristicWrite
     * keeps alive. In this class only an oil reset changes it, to the status get that matches
     * isExtended3GetSupported.
     */
    public DefinedEnums.OpCodes statusReqCommand = DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET;

    private List<BluetoothGattService> btGattServices = null;
    /**
     * Each Handler is bound to the Looper of the thread that constructs this object, so
     * construction needs a thread with a Looper. timerHandler paces RSSI reads and writeReqTimer
     * holds the write watchdog.
     */
    private Handler timerHandler = new Handler();
    private Handler writeReqTimer = new Handler();
    private Handler reconnectTimer = new Handler();
    /**
     * Whether the RSSI chain should keep rescheduling. stopMonitoringRssiValue clears it, and the
     * chain also clears it when the link or adapter is gone.
     */
    private boolean timerEnabled = false;
    private boolean writeReqTimerFinished = false;
    /**
     * While set, onCharacteristicRead does not send the status get that a finished pump-timing run
     * would otherwise trigger. The serial number reply clears it, which ends the Device
     * Information chain.
     */
    public boolean isDeviceInfoReqOn = false;
    /**
     * Marks a pump-timing run as in progress. A reply starting with 41 clears it, and
     * onCharacteristicRead then moves on to the extended3 status get once the overrun read
     * completes.
     */
    public boolean isPumpTimingReqOn = false;
    /**
     * Set from the firmware and hardware revisions when the serial number arrives. It chooses
     * between the two status-get opcodes wherever a status request is built. It also decides which
     * of them the watchdog and getCharacteristicsForService treat as the polling command.
     */
    public boolean isExtended3GetSupported = false;
    /**
     * The characteristic whose Client Characteristic Configuration descriptor was read on the
     * first status reply. onDescriptorRead enables notifications on it, and
     * onCharacteristicChanged decodes changes from this characteristic only.
     */
    private BluetoothGattCharacteristic selectedCharacteristic = null;
    /**
     * True until the first status reply registers for notifications. While it is true, a
     * successful status write is followed by fetching the output characteristic instead of by the
     * 2 s repeat.
     */
    public boolean isItFirstReq = true;
    /**
     * Guards startServicesDiscovery so discoverServices runs once per connection;
     * onConnectionStateChange clears it on each new connection.
     */
    public boolean isServicesDiscoveryStarted = false;
    /**
     * True until this object's first connection state callback, so only a failure on that first
     * attempt reaches uiDeviceFirstConnectFailed.
     */
    public boolean isItFirstConnect = true;
    public boolean isItSystemTest = false;
    /**
     * While true, a set-type exchange is in progress: onCharacteristicChanged ignores
     * notifications and the status block in onCharacteristicWrite sends no poll. Set completions,
     * the older-device serial path and the later pump-timing steps clear it.
     */
    public boolean isStatusSetRequestOn = false;
    public boolean isBackPressed = false;

    /**
     * Built across the Device Information replies as firmware, space, hardware, space, serial. It
     * is only ever appended to in this class, and the fixed-position cut in getCharacteristicValue
     * expects it to start with the firmware value.
     */
    public String deviceInfo = "";
    /**
     * Uptime of the last write result, or 0 while none has arrived since the last write or poll
     * pause; only the watchdog reads it.
     */
    private long writeResultTime = 0;
    private BleUtilCallbacks bleCallback = null;

    // Constructor
    public BleUtil() {
    }

    // Constructor
    // parent - calling activity
    // callback - possibly null
    // if callback is null an internal object is used
    // in order to reduce the checking of this parameter to be not null
    public BleUtil(Activity parent, BleUtilCallbacks callback) {
        // parent supplies the system services and the package manager, and it is the Context for
        // connectGatt and the preferences write. The no-argument constructor leaves this and
        // bleCallback null, so those paths need this constructor.
        parentContext = parent;
        bleCallback = callback;

        if (bleCallback == null) {
            bleCallback = NULL_CALLBACK;
        }
    }


    public String getConnectedDeviceAddress() {
        return connectedDeviceAddress;
    }

    /**
     * Returns whatever getSupportedServices last stored, which is null before the first discovery.
     * sendDeviceRequest iterates this list without a null check, so discovery must have completed
     * first.
     */
    public List<BluetoothGattService> getCachedServices() {
        return btGattServices;
    }

    /**
     * Reads the static flag that onConnectionStateChange maintains, so it reflects the last state
     * change seen by any instance rather than this object's own link.
     */
    public boolean isConnected() {
        return isDeviceConnected;
    }

    // returns the state of the adapter
    public int getDeviceConnectionState(BluetoothDevice device) {
        // The device argument is not consulted. The result is the adapter's state, such as
        // BluetoothAdapter.STATE_ON, or -1 until initialize has stored both the manager and the
        // adapter.
        if (btManager == null || btAdapter == null) {
            return -1;
        }

        return btAdapter.getState();
    }

    /**
     * Each check depends on the one before it: a missing manager or adapter gives false without
     * asking the package manager about the BLE feature. Unlike initialize, this stores nothing.
     */
    public boolean checkBleHardwareAvailable() {
        // First check to see if the device supports BT
        BluetoothManager manager = (BluetoothManager) parentContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter != null) {
                return parentContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            }
            return false;
        }
        return false;
    }

    /**
     * Looks up a fresh manager and adapter on each call instead of using the ones stored by
     * initialize, so it also works before initialize. A missing manager or adapter reads as
     * disabled.
     */
    public boolean isBtEnabled() {
        // First check to see if the device supports BT
        BluetoothManager manager = (BluetoothManager) parentContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter != null) {
                return adapter.isEnabled();
            }
        }
        return false;
    }

    public void startScanning() {
        // A null filter list reports every advertiser, with default scan settings. btAdapter must
        // already be set by initialize, and results arrive on deviceFoundCallback.
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();

        btAdapter.getBluetoothLeScanner().startScan(null, settingsBuilder.build(), deviceFoundCallback);
    }

    public void stopScanning() {
        // stopScan must get the same callback object that startScanning passed, which is why
        // deviceFoundCallback is a field and not a new object per call.
        btAdapter.getBluetoothLeScanner().stopScan(deviceFoundCallback);
    }

    // Initializes a reference to the local Bluetooth adapter
    public boolean initialize() {
        // get a reference to BluetoothAdapter through BluetoothManager.
        if (btManager == null) {
            // Each lookup runs only while its field is still null, so calling initialize again
            // keeps the existing manager and adapter.
            btManager = (BluetoothManager) parentContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager == null) {
                return false;
            }
        }

        if (btAdapter == null) {
            btAdapter = btManager.getAdapter();
        }

        if (btAdapter == null) {
            return false;
        } else {
            // Resetting the static advanced flag on each successful initialize returns reply
            // handling to the normal status-poll filtering for whichever screen initializes.
            isRequestFromAdvancedActivity = false;
        }

        return true;
    }

    /**
     * Requires initialize first, because btAdapter and btManager are used without checks. The
     * per-device GATT state comes from BluetoothManager, unlike isConnected, which reports the
     * static flag.
     */
    public boolean isDeviceConnected(BluetoothDevice device) {
        // check for precondition, make sure the bluetooth is on
        if (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        // The GATT link to this device, which the adapter-wide profile state does not track.
        if (btManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)
            return true;
        return false;
    }

    public boolean stopConnect(String address, Activity activity) {
        // Follows the same steps as connect, including storing the address and creating or reusing
        // btGatt, but the runnables it posts to the UI thread are empty, so no toast appears.
        System.out.println("connect entered:" + address + "btAdapter" + btAdapter);
        // check for precondition, make sure the bluetooth is on and device
        // address valid
        boolean ret = false;
        if ((btAdapter == null) || (address == null)) {
            return ret;
        }

        // store that device address
        connectedDeviceAddress = address;

        // check to see if we're already connected
        // when a mBluetoothGatt already exists for the device or
        // when reconnect the same device
        if ((btGatt != null) && (btGatt.getDevice().getAddress().equals(address))) {
            System.out.println("connect reconnect:");

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            // connect to the gatt server on the remote device
            ret = btGatt.connect();

        } else  // if there is no mBluetoothGatt available for this device, connect
        {
            System.out.println("connect no reconnect:");

            // obtain the remote device with its address
            btDevice = btAdapter.getRemoteDevice(connectedDeviceAddress);
            System.out.println("connect btDevice:" + btDevice.getName());
            if (btDevice != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                // connect to the gatt server on the remote device
                btGatt = btDevice.connectGatt(parentContext, false, bleConnectCallback);
                ret = true;
            }
        }

        return ret;
    }

    // Connect to a remote device
    // address - device MAC address
    public boolean connect(String address, Activity activity) {
        System.out.println("connect entered:" + address + "btAdapter" + btAdapter);
        // check for precondition, make sure the bluetooth is on and device
        // address valid
        boolean ret = false;
        // Returns false only for a missing adapter or address. On the new-connection path, true
        // means connectGatt was issued, not that the link is up; that is reported later through
        // bleConnectCallback.
        if ((btAdapter == null) || (address == null)) {
            return ret;
        }

        // store that device address
        connectedDeviceAddress = address;

        // check to see if we're already connected
        // when a mBluetoothGatt already exists for the device or
        // when reconnect the same device
        if ((btGatt != null) && (btGatt.getDevice().getAddress().equals(address))) {
            // Reuse path: the existing BluetoothGatt is asked to reconnect, and its boolean result
            // is returned unchanged.
            System.out.println("connect reconnect:");

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Reconnecting to device ...", Toast.LENGTH_SHORT).show();
                }
            });

            // connect to the gatt server on the remote device
            ret = btGatt.connect();

        } else  // if there is no mBluetoothGatt available for this device, connect
        {
            System.out.println("connect no reconnect:");

            // obtain the remote device with its address
            btDevice = btAdapter.getRemoteDevice(connectedDeviceAddress);
            // The device comes from getRemoteDevice, which throws IllegalArgumentException for a
            // malformed address instead of returning null.
            System.out.println("connect btDevice:" + btDevice.getName());
            if (btDevice != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Connecting to device ...", Toast.LENGTH_SHORT).show();
                    }
                });

                // connect to the gatt server on the remote device
                btGatt = btDevice.connectGatt(parentContext, false, bleConnectCallback);
                // With autoConnect false, Android makes one direct connection attempt. ret becomes
                // true as soon as the request is made, and the outcome arrives in
                // onConnectionStateChange.
                ret = true;
            }
        }

        return ret;
    }

    // Disconnects an existing connection or cancel a pending connection. The
    // disconnection result is reported asynchronously through the
    // {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
    // callback.
    public void disconnect() {
        // btGatt is kept, not closed, so a later connect to the same address takes the reuse path.
        // The disconnected state arrives through onConnectionStateChange.
        if (btGatt != null) {
            System.out.println("disconnect btDevice:" + btDevice.getName());
            btGatt.disconnect();
        }
    }

    // After using a given BLE device, the app must call this method to ensure
    // resources are released properly.
    public void close() {
        // Setting btGatt to null afterwards makes the next connect create a fresh BluetoothGatt
        // through connectGatt instead of reusing this one.
        if (btGatt != null) {
            btGatt.close();
        }
        btGatt = null;
    }

    // Periodically requests the RSSI value of the connected device while enabled
    public void readPeriodicalyRssiValue(final boolean repeat) {
        // Each call with repeat true posts one delayed runnable. That runnable reads RSSI and
        // calls this method again with the current timerEnabled, so the chain repeats every 1.5 s
        // until the flag is cleared or the link drops. Clearing the flag does not remove a pending
        // runnable: it still fires, reads once more and then stops.
        timerEnabled = repeat;

        // check if we need to start/stop the timer task
        if ((isDeviceConnected == true) && (btGatt != null) && (timerEnabled == true)) {
            // timer handles read
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // check precondition
                    if ((btGatt == null) || (btAdapter == null) || (isDeviceConnected == false)) {
                        // If the link or adapter is gone, the chain ends here without reading, and
                        // the flag is cleared to match.
                        timerEnabled = false;
                        return;
                    }

                    // let's read the RSSI value
                    btGatt.readRemoteRssi();
                    // auto reschedule the timer
                    readPeriodicalyRssiValue(timerEnabled);
                }
            }, RSSI_UPDATE_TIME_INTERVAL);
        } else {
            timerEnabled = false;
        }
    }

    // This api starts the Rssi monitor task, if already existing nothing happen
    public void startMonitoringRssiValue() {
        readPeriodicalyRssiValue(true);
    }

    // This api stops the Rssi monitor task, if already stopped nothing happen
    public void stopMonitoringRssiValue() {
        readPeriodicalyRssiValue(false);
    }

    // Discover services from a connected device
    //
    public void startServicesDiscovery() {
        // The flag is set before the btGatt check. When btGatt is null this call is used up, and
        // later calls do nothing until a new connection clears the flag.
        if (!isServicesDiscoveryStarted) {
            isServicesDiscoveryStarted = true;
            if (btGatt != null) {
                btGatt.discoverServices();
            }
        }
    }

    //
    // APIs to update UI
    //
    public void getSupportedServices() {
        // Return a List of cached (previously discovered) services.
        // If discovery was not done then an empty list will be returned;

        if ((btGattServices != null) && (btGattServices.size() > 0)) {
            // The old list is emptied before it is replaced. If btGatt is null it stays empty, and
            // that empty list is what the callback receives.
            btGattServices.clear();
        }

        if (btGatt != null) {
            // getServices returns what the last discovery found, so this gives a real list only
            // after onServicesDiscovered reports success, which is where it is called from.
            btGattServices = btGatt.getServices();
        }

        // Display the services list, or the appropriate text if no services
        // were discovered
        bleCallback.uiAvailableServices(btGatt, btDevice, btGattServices);
    }

    //
    // Passes the characteristics of a service together with the data to send to the UI
    public void getCharacteristicsForService(BluetoothGattService service, byte[] sendData) {
        // Nothing happens unless btGatt exists and the static connected flag is set. A null
        // service only writes a log line and leaves btSelectedService unchanged.
        if (btGatt != null && isConnected()) {
            List<BluetoothGattCharacteristic> chars = null;
            if (service == null) {
                System.out.println("getCharacteristicsForService service null:" + selectedCommand);
            } else {
                chars = service.getCharacteristics();
                // Bytes are sign-extended, so the first byte must be a non-negative OpCodes
                // ordinal below 128. An empty array or an out-of-range ordinal throws.
                int[] inputData = convertByteArrayToInt(sendData);
                DefinedEnums.OpCodes currCommand = DefinedEnums.OpCodes.values()[inputData[0]];

                // The status get that matches isExtended3GetSupported is the only command that
                // leaves selectedCommand as it was. For example, with extended3 support on,
                // sending I2C_OP_STATUS_EXTENDED_GET is still recorded, while
                // I2C_OP_STATUS_EXTENDED3_GET is not. That is why callers set selectedCommand
                // themselves before they send a status get.
                if ((!isExtended3GetSupported && currCommand != DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET) ||
                        (isExtended3GetSupported && currCommand != DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET)) {
                    selectedCommand = currCommand;

                    // For device control, the second byte is the control type, so a device-control
                    // request needs at least two bytes or inputData[1] throws.
                    if (selectedCommand == DefinedEnums.OpCodes.I2C_OP_DEVICE_CONTROL_SET) {
                        selectedDeviceCtlType = inputData[1];
                        System.out.println("getCharacteristicsForService selectedCommand:" + selectedCommand);
                    }
                }

                System.out.println("getCharacteristicsForService 1 selectedCommand:" + selectedCommand);

                // The service's characteristics and the request bytes go to the callback first;
                // the service is then remembered for the follow-up requests the GATT callbacks
                // send.
                bleCallback.uiCharacteristicForService(btGatt, btDevice, service, chars , sendData);
                btSelectedService = service;
            }
        }
    }

    // Request a read on a given BluetoothGattCharacteristic. The read result is
    // reported asynchronously through the
    // BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt,
    // android.bluetooth.BluetoothGattCharacteristic, int)}
    // callback.
    //
    public void requestCharacteristicValue(BluetoothGattCharacteristic ch) {
        // Does nothing before initialize or without a GATT. The value arrives in
        // onCharacteristicRead, which passes it to getCharacteristicValue.
        if ((btAdapter == null) || (btGatt == null)) {
            return;
        }

        System.out.println("requestCharacteristicValue char:" + ch);
        btGatt.readCharacteristic(ch);
    }

    // Requests the given characteristic of the device information service
    public void sendDeviceRequest(String request) {
        // Services and characteristics are matched by the display names BleStorageClass gives
        // their lowercased UUIDs, so request must equal one of those names, as in the calls from
        // getCharacteristicValue. Each matching characteristic in the service named Device
        // Information goes to uiCharacteristicsDetails, and nothing is returned.
        List<BluetoothGattService> services = getCachedServices();
        for (BluetoothGattService service : services) {
            String localUuid = service.getUuid().toString().toLowerCase(Locale.getDefault());

            String serviceString = BleStorageClass.getServiceName(localUuid);

            if (serviceString.equals("Device Information")) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    localUuid = characteristic.getUuid().toString().toLowerCase(Locale.getDefault());

                    String name = BleStorageClass.getCharacteristicName(localUuid);
                    System.out.println("sendDeviceRequest char name:" + name);
                    System.out.println("sendDeviceRequest char localUuid:" + localUuid);
                    if (name.equals(request)) {
                        bleCallback.uiCharacteristicsDetails(btGatt, btDevice, service, characteristic);
                        System.out.println("sendDeviceRequest char set called request:" + request);
                    }
                }
            }
        }
    }

    // This function is used to send pump timing requests
    public void sendPumpTimingRequest() {
        // Marks a set-type exchange as running before the pump-air-time get is sent, so
        // notifications and the status repeat hold off until a later step clears the flag. The
        // request goes through the last selected service.
        isStatusSetRequestOn = true;
        int[] intData = {DefinedEnums.OpCodes.I2C_OP_PUMPAIR_AFTER_AIR_MS_GET.ordinal()};
        byte[] sendData = convertIntToByteArray(intData);

        getCharacteristicsForService(btSelectedService, sendData);
    }

    // This function is used to extract the serial number from hex string
    public String extractSerialNumber(String hex) {
        StringBuilder deviceNameStrBuilder = new StringBuilder();

        // Expects the format built in getCharacteristicValue, two hex digits and a space per byte,
        // so stepping by 3 lands on each pair. Example: bytes 41 3A 42 give "41 3A 42 " of length
        // 9. i takes 0, 3 and 6, the 3A pair becomes a colon, and the result is "41:42". Other
        // pairs stay as their hex text.
        for (int i = 0; i < hex.length() - 1; i += 3) {
            System.out.println("convertHexToString Sub string: " + hex.substring(i, i + 2));
            String currentValue = hex.substring(i, i + 2);

            if (currentValue.equals("3A")) {
                deviceNameStrBuilder.append(":");
            } else {
                deviceNameStrBuilder.append(currentValue);
            }
        }
        System.out.println("extractSerialNumber string: " + deviceNameStrBuilder.toString() + " Length:" + deviceNameStrBuilder.toString().length());
        return deviceNameStrBuilder.toString();
    }

    public void sendAdvancedRequests(byte[] sendData) {
        // Passes the bytes straight to the callback; this class keeps no state for advanced
        // requests.
        bleCallback.sendAdvancedRequests(sendData);
    }

    // Decodes the value of a characteristic and sends the follow-up requests
    public void getCharacteristicValue(BluetoothGattCharacteristic ch) {
        System.out.println("getCharacteristicValue entered");
        System.out.println("getCharacteristicValue char:" + ch);
        // Returns at once when the adapter, GATT or characteristic is missing. Otherwise the UUID
        // picks the path: Device Information strings extend deviceInfo and trigger the next read,
        // while any other UUID outside the skipped standard ones is handled as a reply to the
        // current command.
        if ((btAdapter == null) || (btGatt == null) || (ch == null)) {
             return;
        }

        //
        // create the string value
        //
        byte[] rawValue = ch.getValue();
        StringBuilder rawValueStrBuilder = new StringBuilder(rawValue.length);

        String strValue = null;
        int intValue = 0;
        UUID uuid = ch.getUuid();
        System.out.println("getCharacteristicValue entered uuid:" + uuid);

        if (uuid.equals(DefinedEnums.Characteristic.HEART_RATE_MEASUREMENT)) {
            // heart rate measurement values are not processed
        } else if (uuid.equals(DefinedEnums.Characteristic.FIRMWARE_REVISION_STRING)) {
            // getStringValue(0) reads the whole value from offset 0 as a string. The trailing
            // space keeps the fields apart for the fixed-position cut made after the serial
            // number.
            strValue = ch.getStringValue(0);
            deviceInfo = deviceInfo + strValue + " ";

            System.out.println("getCharacteristicValue FIRMWARE_REVISION_STRING strValue:" + deviceInfo);

            // Each Device Information result requests the next one, so the order is firmware,
            // hardware, serial number, and the serial branch ends the chain.
            sendDeviceRequest("Hardware Revision String");
        } else if (uuid.equals(DefinedEnums.Characteristic.HARDWARE_REVISION_STRING)) {
            strValue = ch.getStringValue(0);
            deviceInfo = deviceInfo + strValue + " ";

            System.out.println("getCharacteristicValue HARDWARE_REVISION_STRING strValue:" + deviceInfo);

            sendDeviceRequest("Serial Number String");
        } else if (uuid.equals(DefinedEnums.Characteristic.SERIAL_NUMBER_STRING)) {
            // Unlike the revision strings, the serial number is rendered as hex pairs and passed
            // through extractSerialNumber, not read as text.
            isDeviceInfoReqOn = false;
            // get the raw value
            for (byte byteChar : rawValue)
                rawValueStrBuilder.append(String.format("%02X ", byteChar));

            strValue = extractSerialNumber(rawValueStrBuilder.toString());
            deviceInfo = deviceInfo + strValue;

            System.out.println("getCharacteristicValue SERIAL_NUMBER_STRING strValue:" + deviceInfo);

            String deviceFirmware = "0";
            String deviceHardware = "0";
            Log.d(BleUtil.class.getName(), "firmware: " + deviceInfo);

            // Firmware and hardware are cut by fixed position. With revisions "1.1" and "1.4",
            // deviceInfo starts "1.1 1.4 ", giving "1.1 " and "1.4 ". Double.valueOf ignores the
            // trailing space. Info too short for both counts as revision 0, an older sensor.
            if (deviceInfo.length() >= 8) {
                deviceFirmware = deviceInfo.substring(0, 4);
                deviceHardware = deviceInfo.substring(4, 8);
            }
            System.out.println("device info req completed. deviceFirmware: " + deviceFirmware + " deviceHardware: " + deviceHardware);

            // firmware version 1.1 or above and hardware 1.4 or above
            // supports extended3 get
            if (Double.valueOf(deviceFirmware) >= 1.1 && Double.valueOf(deviceHardware) >= 1.4) {
                // On newer units the oil get is sent first, and both flags mark a pump-timing,
                // set-type exchange. The 3A, 3C, 3E, 43 and 41 replies then walk through it before
                // status polling begins.
                isExtended3GetSupported = true;
                System.out.println("sending I2C_OP_REQ_SUBSEQUENT_OIL_GET");
                isPumpTimingReqOn = true;
                isStatusSetRequestOn = true;
                int[] intData = {DefinedEnums.OpCodes.I2C_OP_REQ_SUBSEQUENT_OIL_GET.ordinal()};
                byte[] sendData = convertIntToByteArray(intData);

                // The target service is the last entry of DeviceDetailsActivity.availableServices,
                // so that list must hold at least one service here or get throws; the same holds
                // for every chained request below.
                getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), sendData);
            } else {
                // Older units go straight to the plain status get. selectedCommand is set by hand
                // because getCharacteristicsForService does not record the status get that matches
                // the current support flag.
                isExtended3GetSupported = false;
                System.out.println("sending I2C_OP_STATUS_EXTENDED_GET");
                this.selectedCommand = DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET;
                isStatusSetRequestOn = false;
                int[] intData = {DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET.ordinal()};
                byte[] sendData = convertIntToByteArray(intData);

                getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), sendData);
            }
        } else if (!uuid.equals(DefinedEnums.Characteristic.APPEARANCE) &&
                !uuid.equals(DefinedEnums.Characteristic.BODY_SENSOR_LOCATION) &&
                !uuid.equals(DefinedEnums.Characteristic.BATTERY_LEVEL) && rawValue.length > 0) {
            // Reached for any other UUID with a non-empty value, so strValue is always set before
            // the substring calls below. Appearance, body sensor location and battery level values
            // are skipped, and so are empty values.
            System.out.println("getCharacteristicValue entered invalid uuid:");

            // Little-endian assembly of at most the first four bytes; later bytes are ignored.
            // Example: bytes 35 01 give 0x35 + (0x01 << 8) = 53 + 256 = 309. A fourth byte of 0x80
            // or more makes the int negative.
            if (rawValue.length > 0) {
                intValue = rawValue[0] & 0xFF;
            }
            if (rawValue.length > 1) {
                intValue += ((rawValue[1] & 0xFF) << 8);
            }
            if (rawValue.length > 2) {
                intValue += ((rawValue[2] & 0xFF) << 16);
            }
            if (rawValue.length > 3) {
                intValue += ((rawValue[3] & 0xFF) << 24);
            }

            // Convert to Hex Format data display
            System.out.println("getCharacteristicValue entered rawValue.length:" + rawValue.length);
            if (rawValue.length > 0)
            {
                System.out.println("getCharacteristicValue entered rawValue:" + rawValue);

                for (byte byteChar : rawValue)
                {
                    rawValueStrBuilder.append(String.format("%02X ", byteChar));
                }

                // strValue is the reply as upper-case hex pairs, each followed by a space, for
                // example "35 01 ". Everything below branches on its first two characters, which
                // are the first byte.
                strValue = rawValueStrBuilder.toString();
                Log.d("raw value", "raw value: " + strValue);

                // store the water splash sensitivity taken from the second byte of a 43 reply
                if (strValue.startsWith("43 ") && rawValue.length > 1) {
                    // Characters 3 to 5 are the second byte's hex pair. Example: "43 1E ..." gives
                    // "1E", which parses to 30. That value is stored in preferences as the text
                    // "30" and also copied to the static field on DeviceDetailsActivity.
                    System.out.println("getCharacteristicValue entered rawValue WATER Hex:" + strValue + " " + Integer.parseInt(strValue.substring(3, 5).trim() , 16));
                    PreferenceUtils.putSplashSensitivity(parentContext, "" + Integer.parseInt(strValue.substring(3, 5).trim() , 16));

                    DeviceDetailsActivity.splashSensitivity = Integer.parseInt(strValue.substring(3, 5).trim() , 16);
                }

                System.out.println("getCharacteristicValue entered rawValue Hex:" + strValue);
            }

            // values of a running status sequence are skipped
            if (isRequestFromAdvancedActivity ||
                    (selectedCommand != DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET &&
                            selectedCommand != DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET) ||
                    (!strValue.substring(0, 2).equals("09") &&
                            !strValue.substring(0, 2).equals("0A") &&
                            !strValue.substring(0, 2).equals("0B") &&
                            !strValue.substring(0, 2).equals("0C") &&
                            !strValue.substring(0, 2).equals("36") &&
                            !strValue.substring(0, 2).equals("37"))) {
                // the response does not match the requested command, so request the output again
                if ((selectedCommand == DefinedEnums.OpCodes.I2C_OP_PRINTDEBUGLEVEL_GET &&
                        !strValue.substring(0, 2).equals("32")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED2_GET &&
                                !strValue.substring(0, 2).equals("38")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET &&
                                !strValue.substring(0, 2).equals("39")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA0_GET &&
                                !strValue.substring(0, 2).equals("09")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA1_GET &&
                                !strValue.substring(0, 2).equals("0A")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA2_GET &&
                                !strValue.substring(0, 2).equals("0B")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA3_GET &&
                                !strValue.substring(0, 2).equals("0C")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET &&
                                !strValue.substring(0, 2).equals("35")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA4_GET &&
                                !strValue.substring(0, 2).equals("36")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA5_GET &&
                                !strValue.substring(0, 2).equals("37")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_REQ_SUBSEQUENT_OIL_GET &&
                                !strValue.substring(0, 2).equals("3A")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_PUMPAIR_AFTER_AIR_MS_GET &&
                                !strValue.substring(0, 2).equals("3C")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_PUMPAIR_AFTER_OIL_MS_GET &&
                                !strValue.substring(0, 2).equals("3E"))) {
                    // Mismatch path. For the listed commands, in order, the expected first bytes
                    // are 32, 38, 39, 09, 0A, 0B, 0C, 35, 36, 37, 3A, 3C and 3E; commands not
                    // listed never count as a mismatch. Each characteristic of the reply's service
                    // that BleStorageClass names "BG Output Char" is handed to
                    // uiCharacteristicsDetails again.
                    BluetoothGattService service = ch.getService();

                    List<BluetoothGattCharacteristic> localchars = service.getCharacteristics();

                    for (BluetoothGattCharacteristic characteristic : localchars)
                    {
                        System.out.println("onCharacteristicWrite char name:" + characteristic);
                        String localUuid = characteristic.getUuid().toString().toLowerCase(Locale.getDefault());
                        System.out.println("onCharacteristicWrite char uuid:" + localUuid);

                        String name = BleStorageClass.getCharacteristicName(localUuid);
                        System.out.println("onCharacteristicWrite char name:" + name);

                        System.out.println("onCharacteristicWrite service name:" + service);
                        System.out.println("onCharacteristicWrite btSelectedService name:" + btSelectedService);

                        if (name.equals("BG Output Char")) {
                            bleCallback.uiCharacteristicsDetails(btGatt, btDevice, service, characteristic);
                            System.out.println("onCharacteristicWrite char set called:" + characteristic);
                        }
                    }
                } else if (isRequestFromAdvancedActivity &&
                        ((selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET &&
                                !strValue.substring(0, 2).equals("35")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED2_GET &&
                                !strValue.substring(0, 2).equals("38")) ||
                        (selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET &&
                                !strValue.substring(0, 2).equals("39")))) {
                    BluetoothGattService service = ch.getService();

                    List<BluetoothGattCharacteristic> localchars = service.getCharacteristics();

                    for (BluetoothGattCharacteristic characteristic : localchars)
                    {
                        System.out.println("onCharacteristicWrite char name:" + characteristic);
                        String localUuid = characteristic.getUuid().toString().toLowerCase(Locale.getDefault());
                        System.out.println("onCharacteristicWrite char uuid:" + localUuid);

                        String name = BleStorageClass.getCharacteristicName(localUuid);
                        System.out.println("onCharacteristicWrite char name:" + name);

                        System.out.println("onCharacteristicWrite service name:" + service);
                        System.out.println("onCharacteristicWrite btSelectedService name:" + btSelectedService);

                        if (name.equals("BG Output Char")) {
                            bleCallback.uiCharacteristicsDetails(btGatt, btDevice, service, characteristic);
                            System.out.println("onCharacteristicWrite char set called:" + characteristic);
                        }
                    }
                } else {
                    // Matched replies chain the next data get: 09 leads to DATA1, 0A to DATA4, 0B
                    // to DATA3 and 36 to DATA5. These are separate ifs, but a reply has only one
                    // first byte, so at most one chaining step fires.
                    if (strValue.substring(0, 2).equals("0B")) {
                        int[] intData = {DefinedEnums.OpCodes.I2C_OP_DATA3_GET.ordinal()};
                        byte[] sendData = convertIntToByteArray(intData);
                        getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), sendData);
                    }
                    if (strValue.substring(0, 2).equals("38")){
                    }
                    if (strValue.substring(0, 2).equals("09")){
                        int[] intData = {DefinedEnums.OpCodes.I2C_OP_DATA1_GET.ordinal()};
                        byte[] sendData = convertIntToByteArray(intData);
                        getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), sendData);
                    }
                    if (strValue.substring(0, 2).equals("0A")){
                        int[] intData = {DefinedEnums.OpCodes.I2C_OP_DATA4_GET.ordinal()};
                        byte[] sendData = convertIntToByteArray(intData);
                        getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), sendData);
                    }
                    if (strValue.substring(0, 2).equals("36")){
                        int[] intData = {DefinedEnums.OpCodes.I2C_OP_DATA5_GET.ordinal()};
                        byte[] sendData = convertIntToByteArray(intData);
                        getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), sendData);
                    }
                    // 37 ends the data run. The status get for the current support flag becomes
                    // selectedCommand, and the static advanced flag is set so that its reply is
                    // acted on instead of skipped.
                    if (strValue.substring(0, 2).equals("37")){
                        this.selectedCommand = isExtended3GetSupported ? DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET :
                                DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET;
                        isRequestFromAdvancedActivity = true;
                        int[] intData = {isExtended3GetSupported ? DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET.ordinal() :
                                DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET.ordinal()};
                        byte[] sendData = convertIntToByteArray(intData);
                        getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), sendData);
                    }
                    System.out.println("reading value strval: " + strValue.substring(0,2));
                    // 3A advances the chain only when the oil get is the command in flight; the
                    // 3C, 3E and 43 steps below test the first byte alone. The full run: 3A sends
                    // the after-air get, 3C the after-oil get, 3E the water get, 43 the overrun
                    // get, and a 41 reply clears isPumpTimingReqOn.
                    if (selectedCommand == DefinedEnums.OpCodes.I2C_OP_REQ_SUBSEQUENT_OIL_GET &&
                            strValue.substring(0, 2).equals("3A")) {
                        int[] intData = {DefinedEnums.OpCodes.I2C_OP_PUMPAIR_AFTER_AIR_MS_GET.ordinal()};
                        byte[] sendData = convertIntToByteArray(intData);
                        getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), sendData);
                    }
                    if (strValue.substring(0, 2).equals("3C")) {
                        int[] intData = {DefinedEnums.OpCodes.I2C_OP_PUMPAIR_AFTER_OIL_MS_GET.ordinal()};
                        byte[] sendData = convertIntToByteArray(intData);
                        getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), sendData);
                    }
                    if (strValue.substring(0, 2).equals("3E")) {
                        int[] intData = {DefinedEnums.OpCodes.I2C_OP_REQ_SUBSEQUENT_WATER_GET.ordinal()};
                        byte[] sendData = convertIntToByteArray(intData);
                        getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), sendData);
                    }

                    if (strValue.substring(0, 2).equals("43")) {
                        int[] intData = {DefinedEnums.OpCodes.I2C_OP_PUMP_OVERRUN_MS_GET.ordinal()};
                        byte[] sendData = convertIntToByteArray(intData);
                        getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), sendData);
                    }

                    if (strValue.substring(0, 2).equals("41")) {
                        isPumpTimingReqOn = false;
                        System.out.println("getCharacteristicValue done with isPumpTimingReqOn");
                    }

                    // Only replies whose first byte is one of these sixteen values reach the UI,
                    // together with a timestamp, the little-endian intValue and the raw bytes. Any
                    // other first byte is only logged.
                    if (strValue.substring(0, 2).equals("32") ||
                            strValue.substring(0, 2).equals("35") ||
                            strValue.substring(0, 2).equals("36") ||
                            strValue.substring(0, 2).equals("37") ||
                            strValue.substring(0, 2).equals("38") ||
                            strValue.substring(0, 2).equals("39") ||
                            strValue.substring(0, 2).equals("3A") ||
                            strValue.substring(0, 2).equals("3C") ||
                            strValue.substring(0, 2).equals("3E") ||
                            strValue.substring(0, 2).equals("00") ||
                            strValue.substring(0, 2).equals("09") ||
                            strValue.substring(0, 2).equals("0A") ||
                            strValue.substring(0, 2).equals("0B") ||
                            strValue.substring(0, 2).equals("0C") ||
                            strValue.substring(0, 2).equals("41") ||
                            strValue.substring(0, 2).equals("43")) {
                        System.out.println("getCharacteristicValue entered rawValue Str:" + strValue);
                        System.out.println("getCharacteristicValue entered common rawValue:" + strValue);

                        // The pattern is formatted in the default time zone with millisecond
                        // precision, for example 09:05:03.042 for the time part.
                        String timestamp = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());
                        bleCallback.uiNewValueForCharacteristic(btGatt, btDevice, btSelectedService, ch, strValue, intValue, rawValue, timestamp);

                        // register for notifications so the data will be sent
                        if ((this.selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET &&
                                strValue.substring(0, 2).equals("35")) ||
                                (this.selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET &&
                                strValue.substring(0, 2).equals("39"))) {
                            // On a status reply that matches the status get in flight,
                            // selectedCommand is reset to the get for the current support flag.
                            // The two differ only if the flag changed after the request was sent.
                            this.selectedCommand = isExtended3GetSupported ? DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET :
                                    DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET;
                            try
                            {
                                // Registration happens once. isItFirstReq is cleared after
                                // readDescriptor is issued, and the chain continues in
                                // onDescriptorRead, which enables notifications, then in
                                // onDescriptorWrite, which sends the next status get. With no
                                // 0x2902 descriptor, or if an exception is caught, isItFirstReq
                                // stays set for the next reply.
                                if ((statusReqCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET ||
                                        statusReqCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET) &&
                                        isItFirstReq) {
                                    // obtain the descriptor from the characteristic
                                    BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    System.out.println("onCharacteristicRead descriptor:" + descriptor);
                                    if (descriptor != null)
                                    {
                                        // descriptor found, which means this characteristic can provide notification about its value;
                                        // notifications are enabled once the descriptor has been read
                                        selectedCharacteristic = ch;
                                        btGatt.readDescriptor(descriptor);
                                        System.out.println("onCharacteristicRead descriptor:" + descriptor);
                                        isItFirstReq = false;
                                    }
                                } else {
                                    System.out.println("onCharacteristicRead no need repeat registering for notification for this command:" + selectedCommand);
                                }
                            } catch (Exception e) {}
                        }
                    } else {
                        System.out.println("getCharacteristicValue rawValue Hex!=35:" + strValue.substring(0, 3));
                    }
                }
            }
        }
    }

    // Writes data to a characteristic
    public void writeDataToCharacteristic(BluetoothGattCharacteristic ch, byte[] dataToWrite) {
        // check mBluetoothGatt is available
        if ((btAdapter == null) || (btGatt == null) || (ch == null) || !isConnected()) {
            // Does nothing before initialize, without a GATT, with a null characteristic, or while
            // the static connected flag is false.
            return;
        }

        System.out.println("writeDataToCharacteristic entered selectedCommand:" + selectedCommand);

        // set the write type to write with response
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // set the data to be written

        boolean setValueBool = ch.setValue(dataToWrite);
        System.out.println("writeDataToCharacteristic setValueBool" + setValueBool);

        // write the data to the device
        boolean writeRes = btGatt.writeCharacteristic(ch);
        System.out.println("writeDataToCharacteristic writeRes" + writeRes);

        // Cleared after writeCharacteristic returns. The watchdog then counts any nonzero value
        // stored by onCharacteristicWrite as a completed write.
        writeResultTime = 0;

        // Only the status get that matches isExtended3GetSupported is watched. Example: on an
        // extended3 device, writing I2C_OP_STATUS_EXTENDED3_GET arms a 1.5 s watchdog. Any other
        // command instead removes every pending watchdog and clears isItSystemTest.
        if ((!isExtended3GetSupported && selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET) ||
                (isExtended3GetSupported && selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET)) {
            // start timer to force a disconnect if no write result arrives in time
            writeReqTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // check precondition
                    System.out.println("writeDataToCharacteristic writeReqTimerFinished writeResultTime:" + writeResultTime);

                    // Forces a disconnect only if no write result arrived, the link is still
                    // flagged up, and a status get is still the command in flight. If another
                    // command was chosen meanwhile, nothing happens.
                    if ((writeResultTime == 0) && isConnected() &&
                            (selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET ||
                            selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET)) {
                        writeReqTimerFinished = true;
                        System.out.println("writeDataToCharacteristic writeReqTimerFinished force disconnect:");

                        stopMonitoringRssiValue();

                        // RSSI polling is stopped before the link is dropped so that it posts no
                        // more reads. The other pending watchdogs are then cleared, and the
                        // disconnected state reaches the UI through onConnectionStateChange.
                        disconnect();

                        writeReqTimer.removeCallbacksAndMessages(null);
                    }
                }
            }, WRITE_REQUEST_TIME_INTERVAL);
            System.out.println("writeDataToCharacteristic writeReqTimer added:");
        } else {
            writeReqTimer.removeCallbacksAndMessages(null);
            isItSystemTest = false;
        }
    }

    /**
     * Keeps only the low 8 bits of each int, so values from 128 to 255 become negative bytes with
     * the same bit pattern: 220 becomes -36 and is still sent as 0xDC. Values above 255 lose their
     * upper bits.
     */
    public byte[] convertIntToByteArray(int[] data) {
        byte[] byteArr = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            byteArr[i] = (byte)data[i];
        }

        return byteArr;
    }

    /**
     * Sign-extends each byte, so 0xDC comes back as -36, not 220. Callers that index
     * OpCodes.values() with the result need first bytes below 128.
     */
    public int[] convertByteArrayToInt(byte[] data) {
        int[] intArr = new int[data.length];
        for (int i = 0; i < intArr.length; i++)
        {
            intArr[i] = data[i];
        }

        return intArr;
    }

    // Enables or disables notification on a give characteristic.
    //
    public void setNotificationForCharacteristic(BluetoothGattCharacteristic ch, boolean enabled) {
        if ((btAdapter == null) || (btGatt == null)) {
            return;
        }

        // The local call only makes Android deliver onCharacteristicChanged; the remote device is
        // told by the descriptor write below. A failed local call is logged, and the descriptor is
        // written anyway.
        boolean success = btGatt.setCharacteristicNotification(ch, enabled);
        if (!success) {
            System.out.println("setNotificationForCharacteristic call failed:");
        }

        // 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
        UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = ch.getDescriptor(uuid);

        if (descriptor != null) {
            byte[] val = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            descriptor.setValue(val);
            // The write result arrives in onDescriptorWrite, which sends a status get after any
            // successful descriptor write, whether notifications were being enabled or disabled.
            btGatt.writeDescriptor(descriptor);
        }
    }

    //
    // BT scan callbacks
    //
    private ScanCallback deviceFoundCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            System.out.println("deviceFoundCallback onScanResult:" + callbackType);
            // Each single result passes the device, its RSSI and the raw advertisement bytes to
            // the callback. Batch results and scan failures are only logged and never reach the
            // callback.
            bleCallback.uiDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            System.out.println("deviceFoundCallback onBatchScanResults:" + results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            System.out.println("deviceFoundCallback onScanFailed:" + errorCode);
        }
    };
    //
    // end of BT scan callbacks
    //

    //
    // BT Gatt callbacks
    //
    private final BluetoothGattCallback bleConnectCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            System.out.println("BluetoothGattCallback entered:" + status + " :" + newState);

            // This branch fires only on a change from not connected, so a repeated STATE_CONNECTED
            // is ignored. Clearing isServicesDiscoveryStarted lets startServicesDiscovery run once
            // for the new connection.
            if ((isDeviceConnected == false) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                System.out.println("BluetoothGattCallback STATE_CONNECTED");
                isDeviceConnected = true;
                isServicesDiscoveryStarted = false;

                // update the connection status on the UI
                System.out.println("bleConnectCallback connectedDevice:" + btDevice.getName());
                bleCallback.uiDeviceConnected(btGatt, btDevice);
                System.out.println("uiDeviceConnected connect status:" + isDeviceConnected);
            } else if ((isDeviceConnected == true) &&
                    ((newState == BluetoothProfile.STATE_DISCONNECTED) || ((newState == BluetoothProfile.STATE_DISCONNECTED) && ((status == 133) || (status == 257))))) {
                System.out.println("BluetoothGattCallback STATE_DISCONNECTED");
                // A disconnect while the static flag is set clears it and tells the UI, whatever
                // the status code.
                isDeviceConnected = false;
                bleCallback.uiDeviceDisconnected(btGatt, btDevice);
            } else if (isItFirstConnect &&
                    ((newState == BluetoothProfile.STATE_DISCONNECTED) || ((newState == BluetoothProfile.STATE_DISCONNECTED) && ((status == 133) || (status == 257))))) {
                // the first connection attempt failed
                System.out.println("BluetoothGattCallback STATE_DISCONNECTED for the first attempt");
                // A disconnect before any connection counts as a failed first attempt only while
                // isItFirstConnect is set. Example: this object's first callback reports
                // STATE_DISCONNECTED with the static flag false, so uiDeviceFirstConnectFailed
                // runs; a second failure like it reports nothing.
                bleCallback.uiDeviceFirstConnectFailed();
            }

            // Cleared after every state change, including a successful connect, so only the very
            // first callback can take the failure branch.
            isItFirstConnect = false;
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is ignored. The UI then gets no service list, and
            // isServicesDiscoveryStarted stays set until the next connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // update the UI, add found list to the list of supported
                // characteristics of the
                // supported services
                getSupportedServices();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            System.out.println("onDescriptorRead status:" + status);
            System.out.println("onDescriptorRead descriptor:" + descriptor);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                System.out.println("onDescriptorRead status success");

                // enable notifications for the selected characteristic
                if (selectedCharacteristic != null) {
                    // Responds only to a successful read; the descriptor's contents are not
                    // checked before notifications are enabled on the stored characteristic.
                    setNotificationForCharacteristic(selectedCharacteristic, true);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            System.out.println("onDescriptorWrite status:" + status);
            System.out.println("onDescriptorWrite descriptor:" + descriptor);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                System.out.println("onDescriptorWrite status success");

                System.out.println("onDescriptorWrite mBluetoothSelectedService:" + btSelectedService);

                // Send request using the get with extention support
                int[] intData = {isExtended3GetSupported ?
                        DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET.ordinal() :
                        DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET.ordinal()};
                byte[] sendData = convertIntToByteArray(intData);
                // After a successful descriptor write, polling resumes with the status get for the
                // current support flag, sent through the last selected service.
                getCharacteristicsForService(btSelectedService, sendData);
            }
        }

        @Override
        // Notification of a changed characteristic value
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            // Notifications are dropped unless this object's GATT exists and the static connected
            // flag is set.
            if ((btGatt == null) || (gatt == null) || (ch == null) || !isConnected()) {
                return;
            }

            System.out.println("onCharacteristicChanged char:" + ch);

            // Only the characteristic registered on the first status reply is decoded, and only
            // while no set-type exchange holds isStatusSetRequestOn. The UI is told of the
            // notification after the reply has been handled.
            if (ch.equals(selectedCharacteristic) && !isStatusSetRequestOn) {
                getCharacteristicValue(ch);
                bleCallback.uiGotNotification(btGatt, btDevice, btSelectedService, ch);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // Recorded so the watchdog armed in writeDataToCharacteristic can tell a write result
            // arrived; it treats 0 as none. The uptime at which it came, on the clock the
            // watchdog's Handler runs by, is never 0.
            writeResultTime = SystemClock.uptimeMillis();

            // These lookups only build the text passed to the success and failure callbacks.
            String deviceName = gatt.getDevice().getName();
            String sUuid = ch.getService().getUuid().toString().toLowerCase(Locale.getDefault());
            String sName = BleStorageClass.getServiceName(sUuid);
            String uuidStr = ch.getUuid().toString().toLowerCase(Locale.getDefault());
            String charName = BleStorageClass.getCharacteristicName(uuidStr);
            String description = "Device: " + deviceName + " Service: " + sName + " Characteristic: " + charName;

            System.out.println("onCharacteristicWrite status:" + status);
            System.out.println("onCharacteristicWrite char:" + ch);
            System.out.println("onCharacteristicWrite command:" + selectedCommand);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                bleCallback.uiSuccessfulWrite(btGatt, btDevice, btSelectedService, ch, description);

                // The in-flight command decides the follow-up. Cases that end in return skip the
                // status block after the switch; cases that end in break fall into it, and the
                // default case does too.
                switch (selectedCommand) {
                    // The debug-level set restarts the advanced screen's calibration timer and
                    // then reaches the status block below.
                    case I2C_OP_PRINTDEBUGLEVEL_SET:
                        System.out.println("onCharacteristicWrite I2C_OP_PRINTDEBUGLEVEL_SET entered");
                        AdvancedActivity.startTimerForCali();
                        break;
                    case I2C_OP_DEVICE_CONTROL_SET:
                        System.out.println("onCharacteristicWrite I2C_OP_DEVICE_CONTROL_SET DeviceControlTypes:" + selectedDeviceCtlType);

                        // The calibration controls come from the advanced screen: they restart its
                        // calibration timer and leave the status poll paused until that screen is
                        // left. A status poll resumed under it would make every later write wait
                        // 2 s and send one more status get, so the polls would multiply.
                        if (selectedDeviceCtlType == DefinedEnums.DeviceControlTypes.I2C_START_CALIBRATION ||
                                selectedDeviceCtlType == DefinedEnums.DeviceControlTypes.I2C_CALIBRATE_CURRENT ||
                                selectedDeviceCtlType == DefinedEnums.DeviceControlTypes.I2C_FORCE_START_CALIBRATION) {
                            System.out.println("starting timer for cali");
                            // Starting the timer for Calibration
                            AdvancedActivity.startTimerForCali();
                            break;
                        }

                        // An oil reset switches statusReqCommand to the status get and marks a
                        // system test but sends nothing here. The status block after the switch
                        // issues the next request.
                        if (selectedDeviceCtlType == DefinedEnums.DeviceControlTypes.I2C_OIL_RESET) {
                            System.out.println("onCharacteristicWrite I2C_OP_DEVICE_CONTROL_SET send get request:");

                            statusReqCommand = isExtended3GetSupported ? DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET :
                                    DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET;
                            selectedCommand = isExtended3GetSupported ? DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET :
                                    DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET;
                            isStatusSetRequestOn = false;
                            isItSystemTest = true;
                        } else {
                            // Send the status command again
                            selectedCommand = isExtended3GetSupported ? DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET :
                                    DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET;
                            isStatusSetRequestOn = false;

                            System.out.println("Continue to get I2C_OP_STATUS_EXTENDED_GET");
                            int[] intData = {isExtended3GetSupported ?
                                    DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET.ordinal() :
                                    DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET.ordinal()};
                            byte[] sendData = convertIntToByteArray(intData);
                            getCharacteristicsForService(btSelectedService, sendData);
                            return;
                        }
                        break;
                    case I2C_OP_PUMPAIR_AFTER_AIR_MS_SET:

                        // The oil time is split big-endian into four bytes. Example: 1500 is
                        // 0x000005DC, giving 0, 0, 5 and 220, which convertIntToByteArray sends as
                        // 00 00 05 DC after the after-oil set opcode.
                        int input = DeviceDetailsActivity.userOilTime;
                        int dat1 = ((input >> 24) & 0xFF);
                        int dat2 = ((input >> 16) & 0xFF);
                        int dat3 = ((input >> 8) & 0xFF);
                        int dat4 = (input & 0xFF);
                        try {
                            int[] intData = {DefinedEnums.OpCodes.I2C_OP_PUMPAIR_AFTER_OIL_MS_SET.ordinal(), dat1, dat2, dat3, dat4};
                            byte[] sendData = convertIntToByteArray(intData);
                            System.out.println("I2C_OP_PUMPAIR_AFTER_OIL_MS_SET sendData:" + Arrays.toString(sendData));

                            getCharacteristicsForService(btSelectedService, sendData);
                        } catch (Exception ex) {

                        }

                        // Any exception from building or handing over the request is ignored, and
                        // the case then reaches the status block like the others.
                        break;
                    // Name and sensor-type sets end the session: the watchdog is cleared, RSSI
                    // polling stops, the link is dropped, and return skips the status block. A
                    // failed sensor-type write is also kept out of uiFailedWrite at the end of
                    // this method.
                    case I2C_OP_NAME_SET:
                    case I2C_OP_SENSOR_TYPE_SET:
                        System.out.println("onCharacteristicWrite force disconnect for mode set or name set:");
                        if (writeReqTimer != null)
                            writeReqTimer.removeCallbacksAndMessages(null);
                        stopMonitoringRssiValue();

                        disconnect();
                        System.out.println("onCharacteristicWrite no need to read for command:" + selectedCommand);
                        return;
                    // The sensor-type get and the listed data and timing gets all fetch the "BG
                    // Output Char" characteristic of the written service again so that its reply
                    // can be read. The two case bodies differ only in logging.
                    case I2C_OP_SENSOR_TYPE_GET:

                        // If a service has been discovered, display this informabtion
                        // back to the UI.
                        BluetoothGattService service = ch.getService();

                        List<BluetoothGattCharacteristic> localchars = service.getCharacteristics();

                        for (BluetoothGattCharacteristic characteristic : localchars)
                        {
                            System.out.println("onCharacteristicWrite char name:" + characteristic);
                            String localUuid = characteristic.getUuid().toString().toLowerCase(Locale.getDefault());
                            System.out.println("onCharacteristicWrite char uuid:" + localUuid);

                            String name = BleStorageClass.getCharacteristicName(localUuid);
                            System.out.println("onCharacteristicWrite char name:" + name);

                            System.out.println("onCharacteristicWrite service name:" + service);
                            System.out.println("onCharacteristicWrite btSelectedService name:" + btSelectedService);

                            if (name.equals("BG Output Char")) {
                                bleCallback.uiCharacteristicsDetails(btGatt, btDevice, service, characteristic);
                                System.out.println("onCharacteristicWrite char set called:" + characteristic);
                            }
                        }
                        break;
                    case I2C_OP_PRINTDEBUGLEVEL_GET:
                    case I2C_OP_STATUS_EXTENDED2_GET:
                    case I2C_OP_DATA0_GET:
                    case I2C_OP_DATA1_GET:
                    case I2C_OP_DATA2_GET:
                    case I2C_OP_DATA3_GET:
                    case I2C_OP_DATA4_GET:
                    case I2C_OP_DATA5_GET:
                    case I2C_OP_PUMPAIR_AFTER_AIR_MS_GET:
                    case I2C_OP_PUMPAIR_AFTER_OIL_MS_GET:
                    case I2C_OP_PUMP_OVERRUN_MS_GET:
                    case I2C_OP_REQ_SUBSEQUENT_OIL_GET:
                    case I2C_OP_REQ_SUBSEQUENT_WATER_GET:

                        System.out.println("onCharacteristicWrite success for " + selectedCommand);
                        // If a service has been discovered, display this informabtion
                        // back to the UI.
                        service = ch.getService();

                        localchars = service.getCharacteristics();

                        for (BluetoothGattCharacteristic characteristic : localchars)
                        {
                            System.out.println("onCharacteristicWrite char name:" + characteristic);
                            String localUuid = characteristic.getUuid().toString().toLowerCase(Locale.getDefault());
                            System.out.println("onCharacteristicWrite char uuid:" + localUuid);

                            String name = BleStorageClass.getCharacteristicName(localUuid);
                            System.out.println("onCharacteristicWrite char name:" + name);

                            System.out.println("onCharacteristicWrite service name:" + service);
                            System.out.println("onCharacteristicWrite btSelectedService name:" + btSelectedService);

                            if (name.equals("BG Output Char")) {
                                bleCallback.uiCharacteristicsDetails(btGatt, btDevice, service, characteristic);
                                System.out.println("onCharacteristicWrite char set called:" + characteristic);
                            }
                        }
                        break;
                    // Completing one of these sets resumes polling: the status get for the current
                    // support flag is selected, the set-type flag is cleared, and the request is
                    // sent. return skips the status block, so only one get goes out.
                    case I2C_OP_REQ_SUBSEQUENT_WATER_SET:
                    case I2C_OP_PUMP_OVERRUN_MS_SET:
                    case I2C_OP_PUMPAIR_AFTER_OIL_MS_SET:
                    case I2C_OP_REQ_SUBSEQUENT_OIL_SET:
                        selectedCommand = isExtended3GetSupported ? DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET :
                                DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET;
                        isStatusSetRequestOn = false;

                        System.out.println("Continue to get I2C_OP_STATUS_EXTENDED_GET");
                        int[] intData = {isExtended3GetSupported ?
                                DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET.ordinal() :
                                DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET.ordinal()};
                        byte[] sendData = convertIntToByteArray(intData);
                        getCharacteristicsForService(btSelectedService, sendData);
                        return;
                    default:
                        break;
                }

                // Status block, reached after a break. It acts only while statusReqCommand is a
                // status get and no set-type exchange is running. The first time it fetches the
                // output characteristic; after that it repeats the poll.
                if ((statusReqCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET ||
                    statusReqCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET) && !isStatusSetRequestOn) {

                    if (isItFirstReq) {
                        System.out.println("Write status command is successful so read data for the first time");
                        BluetoothGattService service = ch.getService();

                        List<BluetoothGattCharacteristic> localchars = service.getCharacteristics();

                        for (BluetoothGattCharacteristic characteristic : localchars)
                        {
                            System.out.println("onCharacteristicWrite char name:" + characteristic);
                            String localUuid = characteristic.getUuid().toString().toLowerCase(Locale.getDefault());
                            System.out.println("onCharacteristicWrite char uuid:" + localUuid);

                            String name = BleStorageClass.getCharacteristicName(localUuid);
                            System.out.println("onCharacteristicWrite char name:" + name);

                            System.out.println("onCharacteristicWrite service name:" + service);
                            System.out.println("onCharacteristicWrite btSelectedService name:" + btSelectedService);

                            if (name.equals("BG Output Char")) {
                                bleCallback.uiCharacteristicsDetails(btGatt, btDevice, service, characteristic);
                                System.out.println("onCharacteristicWrite char set called:" + characteristic);
                            }
                        }
                    }
                    else {
                        try
                        {
                            // The 2000 ms sleep runs on the callback's thread and spaces each
                            // repeated status get about two seconds after the previous write
                            // completed. writeResultTime is cleared so the next watchdog check
                            // starts from no result.
                            Thread.sleep(2000);
                            System.out.println("onCharacteristicWrite sleep over:");
                            writeResultTime = 0;

                            // check if we are still connected before sending the request
                            if (isConnected() &&
                                    (statusReqCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET ||
                                    statusReqCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET) &&
                                    !isStatusSetRequestOn) {
                                // The conditions are tested again after the sleep, because a
                                // disconnect or a set request may have happened during it. If the
                                // sleep is interrupted, the exception is caught and no request is
                                // sent.
                                int[] intData = {isExtended3GetSupported ?
                                        DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET.ordinal() :
                                        DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET.ordinal()};
                                byte[] sendData = convertIntToByteArray(intData);
                                            System.out.println("onCharacteristicWrite sleep over send get request isStatusSetRequestOn:" + isStatusSetRequestOn);
                                getCharacteristicsForService(btSelectedService, sendData);
                            }
                        }
                        catch(Exception ex)
                        {

                        }
                    }
                }

                // Only the plain status get matches here, not the extended3 one. The output
                // characteristic is fetched in addition to whatever the status block did.
                if (isRequestFromAdvancedActivity && selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET) {
                    BluetoothGattService service = ch.getService();

                    List<BluetoothGattCharacteristic> localchars = service.getCharacteristics();

                    for (BluetoothGattCharacteristic characteristic : localchars)
                    {
                        System.out.println("onCharacteristicWrite char name:" + characteristic);
                        String localUuid = characteristic.getUuid().toString().toLowerCase(Locale.getDefault());
                        System.out.println("onCharacteristicWrite char uuid:" + localUuid);

                        String name = BleStorageClass.getCharacteristicName(localUuid);
                        System.out.println("onCharacteristicWrite char name:" + name);

                        System.out.println("onCharacteristicWrite service name:" + service);
                        System.out.println("onCharacteristicWrite btSelectedService name:" + btSelectedService);

                        if (name.equals("BG Output Char")) {
                            bleCallback.uiCharacteristicsDetails(btGatt, btDevice, service, characteristic);
                            System.out.println("onCharacteristicWrite char set called:" + characteristic);
                        }
                    }
                }
            } else {
                // Failures go to uiFailedWrite with the GATT status, except for a sensor-type set,
                // which is not reported.
                if (selectedCommand != DefinedEnums.OpCodes.I2C_OP_SENSOR_TYPE_SET)
                    bleCallback.uiFailedWrite(btGatt, btDevice, btSelectedService, ch, description, status);
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            System.out.println("onCharacteristicRead status:" + status);
            System.out.println("onCharacteristicRead char:" + ch);
            System.out.println("onCharacteristicRead command:" + selectedCommand);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The value is decoded first, so flags that the reply changes, such as
                // isPumpTimingReqOn cleared by 41, are already visible to the checks below.
                getCharacteristicValue(ch);

                System.out.println("reading value " + selectedCommand + ": " + ch.getValue());

                byte[] rawValue = ch.getValue();

                // The oil, after-oil and after-air gets return after logging and leave the next
                // step to the reply chaining in getCharacteristicValue. The water get and the
                // overrun get continue to the checks below.
                if (selectedCommand == DefinedEnums.OpCodes.I2C_OP_REQ_SUBSEQUENT_WATER_GET) {
                    System.out.println("reading value inside if water" + rawValue.toString());
                } else {
                    if (selectedCommand == DefinedEnums.OpCodes.I2C_OP_PUMP_OVERRUN_MS_GET) {
                        System.out.println("reading value inside if overrun" + rawValue.toString());
                    } else if (selectedCommand == DefinedEnums.OpCodes.I2C_OP_REQ_SUBSEQUENT_OIL_GET) {
                        System.out.println("reading value inside if oil" + rawValue.toString());
                        return;
                    } else if (selectedCommand == DefinedEnums.OpCodes.I2C_OP_PUMPAIR_AFTER_OIL_MS_GET) {
                        System.out.println("reading value inside if pump oil" + rawValue.toString());
                        return;
                    } else if (selectedCommand == DefinedEnums.OpCodes.I2C_OP_PUMPAIR_AFTER_AIR_MS_GET) {
                        System.out.println("reading value inside if pump air" + rawValue.toString());
                        return;
                    }

                    // && binds tighter than ||, so the advanced flag qualifies only the plain
                    // status get, and every other listed command matches on its own. This branch
                    // and the next only log.
                    if (isRequestFromAdvancedActivity &&
                        selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET ||
                                (selectedCommand == DefinedEnums.OpCodes.I2C_OP_DEVICE_CONTROL_SET &&
                                        selectedDeviceCtlType == DefinedEnums.DeviceControlTypes.I2C_START_CALIBRATION) ||
                                (selectedCommand == DefinedEnums.OpCodes.I2C_OP_DEVICE_CONTROL_SET &&
                                        selectedDeviceCtlType == DefinedEnums.DeviceControlTypes.I2C_CALIBRATE_CURRENT) ||
                                (selectedCommand == DefinedEnums.OpCodes.I2C_OP_DEVICE_CONTROL_SET &&
                                        selectedDeviceCtlType == DefinedEnums.DeviceControlTypes.I2C_FORCE_START_CALIBRATION) ||
                                selectedCommand == DefinedEnums.OpCodes.I2C_OP_PRINTDEBUGLEVEL_GET ||
                                selectedCommand == DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED2_GET ||
                                selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA0_GET ||
                                selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA1_GET ||
                                selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA2_GET ||
                                selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA3_GET ||
                                selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA4_GET ||
                                selectedCommand == DefinedEnums.OpCodes.I2C_OP_DATA5_GET) {
                        System.out.println("1st if for reading value");
                    }
                    else if (isDeviceInfoReqOn ||
                            selectedCommand == DefinedEnums.OpCodes.I2C_OP_REQ_SUBSEQUENT_OIL_GET ||
                            selectedCommand == DefinedEnums.OpCodes.I2C_OP_PUMPAIR_AFTER_AIR_MS_GET ||
                            selectedCommand == DefinedEnums.OpCodes.I2C_OP_REQ_SUBSEQUENT_WATER_GET) {
                        System.out.println("2nd if for reading value");
                    } else {
                        // Example: with the overrun get in flight, a 41 reply decoded above clears
                        // isPumpTimingReqOn, so this sends the extended3 status get and clears the
                        // set-type flag, which ends the pump-timing run.
                        if (selectedCommand == DefinedEnums.OpCodes.I2C_OP_PUMP_OVERRUN_MS_GET &&
                                !isPumpTimingReqOn) {
                            System.out.println("onCharacteristicRead done with isPumpTimingReqOn so send I2C_OP_STATUS_EXTENDED_GET");
                            selectedCommand = DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET;
                            isStatusSetRequestOn = false;
                            int[] intData = {DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET.ordinal()};
                            byte[] sendData = convertIntToByteArray(intData);

                            getCharacteristicsForService(btSelectedService, sendData);
                        }
                    }
                }
            }
        }

        @Override
        // New RSSI value
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Failed RSSI reads are dropped. The polling chain goes on regardless, because
            // timerHandler drives it and not these results.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bleCallback.uiNewRssiAvailable(btGatt, btDevice, rssi);
            }
        }
    };
    //
    // end of BT Gatt callbacks
    //

    private class AsyncSystemTest extends AsyncTask<String, String, String>
    {
        /**
         * doInBackground restarts the advanced screen's calibration timer on a background thread.
         * onPostExecute then runs on the UI thread, ends any pump-timing run and sends the
         * extended3 status get through the last selected service.
         */
        private String resp;
        @Override
        protected String doInBackground(String... params) {
            resp = "done";

            System.out.println("starting timer");
            // Starting the timer for Calibration
            AdvancedActivity.startTimerForCali();
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            System.out.println("finished");
            // The flags are reset before the send, so notifications and the status block treat the
            // reply as part of a normal poll.
            isPumpTimingReqOn = false;
            selectedCommand = DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET;
            isStatusSetRequestOn = false;
            int[] intData = {DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET.ordinal()};
            byte[] sendData = convertIntToByteArray(intData);

            getCharacteristicsForService(btSelectedService, sendData);
        }
    }

}
