// Stand-in for the phone's GATT client link to a BgSensor: each request goes over the air to the
// sensor, and each answer comes back later on the radio thread, as on a phone.
package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike the real BluetoothGatt, no radio is used: each request runs against the attached BgSensor
 * about 20 ms later on its radio thread, and discovery, reads and writes made while unlinked
 * return false and get no callback.
 */
@Implements(BluetoothGatt.class)
public class ShadowSensorGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private BgSensor sensor;
    private volatile boolean linked;
    private boolean notifying;
    private List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();

    /** Starts a connection to the sensor at this address, if one is in range. */
    void attach(BgSensor sensor) {
        this.sensor = sensor;
        connect();
    }

    @Implementation
    protected boolean connect() {
        BgSensor.deliver(new Runnable() {
            public void run() {
                if (sensor != null && sensor.acceptsConnections) {
                    linked = true;
                    sensor.link = ShadowSensorGatt.this;
                    getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                } else {
                    getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        });
        return true;
    }

    /** Ends the link; the callback hears of it with this status. */
    void drop(final int status) {
        BgSensor.deliver(new Runnable() {
            public void run() {
                if (linked) {
                    linked = false;
                    notifying = false;
                    getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        });
    }

    @Implementation
    protected void disconnect() {
        drop(BluetoothGatt.GATT_SUCCESS);
    }

    @Implementation
    protected void close() {
        linked = false;
    }

    @Implementation
    protected boolean discoverServices() {
        BgSensor.deliver(new Runnable() {
            public void run() {
                if (linked) {
                    services = sensor.services();
                    getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
        return linked;
    }

    @Implementation
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<BluetoothGattService>(services);
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return linked;
    }

    @Implementation
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        BgSensor.deliver(new Runnable() {
            public void run() {
                if (linked) {
                    getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
        return linked;
    }

    @Implementation
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final byte[] command = characteristic.getValue().clone();
        BgSensor.deliver(new Runnable() {
            public void run() {
                if (!linked) {
                    return;
                }
                byte[] reply = sensor.handle(command);
                if (!sensor.answers) {
                    return;
                }
                BluetoothGattCharacteristic output = characteristic.getService().getCharacteristic(BgSensor.BG_OUTPUT);
                output.setValue(reply);
                getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                int op = reply[0] & 0xFF;
                if (notifying && linked && (op == 0x35 || op == 0x39)) {
                    getGattCallback().onCharacteristicChanged(gatt, output);
                }
            }
        });
        return linked;
    }

    @Implementation
    protected boolean readDescriptor(final BluetoothGattDescriptor descriptor) {
        BgSensor.deliver(new Runnable() {
            public void run() {
                if (linked) {
                    descriptor.setValue(notifying ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    getGattCallback().onDescriptorRead(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
        return linked;
    }

    @Implementation
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        final byte[] value = descriptor.getValue().clone();
        BgSensor.deliver(new Runnable() {
            public void run() {
                if (linked) {
                    notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
        return linked;
    }

    @Implementation
    protected boolean readRemoteRssi() {
        BgSensor.deliver(new Runnable() {
            public void run() {
                if (linked) {
                    getGattCallback().onReadRemoteRssi(gatt, sensor.rssi, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
        return linked;
    }
}
