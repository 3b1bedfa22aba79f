// Stand-in for a BG smart sensor, the Bluetooth LE device this app configures. It advertises to
// the phone's scanner and answers GATT requests through ShadowSensorGatt, from its own state.
//
// Advertisement: 02 01 06 | 14 FF 47 48 01 <mode> <serial: 4> <name: 10, zero padded> <connectable>
// GATT: Device Information (firmware 2A26, hardware 2A27, serial 2A25), then the BG service with
// its input (write) and output (read, notify, 0x2902) characteristics. Every command written to
// the input leaves a reply in the output whose first byte is the command's opcode:
//   35 status:     mode, alarm, oil detected, medium (0 air, 1 water, 2 oil), temperature C
//   39 status:     as 35, then pump output, pump overrun alarm
//   38 extended-2: data0, data1, data4, data5 (16 bits each, big-endian), temperature, medium
//   09 0A 0B 0C 36 37 (data0..data5): one 16-bit big-endian value
//   00 type, 32 print debug level, 3A oil readings, 43 water readings: one byte
//   3C air time, 3E oil time, 41 overrun time: 32-bit big-endian ms
//   sets: the command itself, after the sensor has taken it
// With notifications on, a status get is also answered by a notification.
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.example.ali.bleapp.BLE.DefinedEnums.DeviceControlTypes;
import com.example.ali.bleapp.BLE.DefinedEnums.OpCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class BgSensor {
    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID HARDWARE = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    static final UUID BG_SERVICE = UUID.fromString("f0002000-0451-4000-b000-000000000000");
    static final UUID BG_INPUT = UUID.fromString("f0002001-0451-4000-b000-000000000000");
    static final UUID BG_OUTPUT = UUID.fromString("f0002002-0451-4000-b000-000000000000");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The radio: every advertisement and GATT callback is delivered later, on this thread. */
    static ScheduledExecutorService radio;
    private static final List<BgSensor> inRange = new ArrayList<BgSensor>();

    public final String address;
    public int mode;
    public final int serial;
    public String name;
    public boolean connectable = true;
    /** Answers a connection request; false plays a sensor that refuses it. */
    public boolean acceptsConnections = true;
    /** Answers the commands it takes; false plays a sensor that stops answering. */
    public volatile boolean answers = true;
    public String firmware = "1.1";
    public String hardware = "1.4";
    public int rssi = -60;

    public boolean alarm, oilDetected, pumpOn, overrunAlarm;
    public int medium, temperature = 21, debugLevel = 2;
    public final int[] data = {512, 498, 1030, 1044, 20, 22};
    public int oilReadings = 3, waterReadings = 4, airTimeMs = 3000, oilTimeMs = 5000, overrunTimeMs = 10000;
    /** Every DEVICE_CONTROL_SET type taken, in order. */
    public final List<Integer> controls = new ArrayList<Integer>();
    /** Every command written to the input, in order. */
    public final List<byte[]> commands = new ArrayList<byte[]>();
    ShadowSensorGatt link;

    public BgSensor(String address, int mode, int serial, String name) {
        this.address = address;
        this.mode = mode;
        this.serial = serial;
        this.name = name;
    }

    /** Clears the air: no sensor in range, no link, no pending delivery. */
    public static synchronized void reset() {
        if (radio != null) {
            radio.shutdownNow();
        }
        final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
        radio = air;
        inRange.clear();
        air.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (!air.isShutdown()) {
                            advertise();
                        }
                    }
                });
            }
        }, 0, 300, TimeUnit.MILLISECONDS);
    }

    /** Ends the run: the radio goes quiet, takes no more deliveries and finishes the one under way. */
    public static void off() {
        ScheduledExecutorService air;
        synchronized (BgSensor.class) {
            air = radio;
            air.shutdownNow();
        }
        try {
            air.awaitTermination(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static synchronized BgSensor at(String address) {
        for (BgSensor sensor : inRange) {
            if (sensor.address.equals(address)) {
                return sensor;
            }
        }
        return null;
    }

    public BgSensor switchOn() {
        synchronized (BgSensor.class) {
            inRange.add(this);
        }
        return this;
    }

    static synchronized void deliver(final Runnable callback) {
        if (radio.isShutdown()) {
            return;
        }
        radio.schedule(new Runnable() {
            public void run() {
                try {
                    callback.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, 20, TimeUnit.MILLISECONDS);
    }

    /** Drops the link as a sensor going out of range does. */
    public void dropLink() {
        if (link != null) {
            link.drop(8);
        }
    }

    /** Hands the current advertisement of each sensor in range to every scan under way. */
    private static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        List<BgSensor> sensors;
        synchronized (BgSensor.class) {
            sensors = new ArrayList<BgSensor>(inRange);
        }
        for (BgSensor sensor : sensors) {
            ScanResult result = new ScanResult(adapter.getRemoteDevice(sensor.address),
                    ScanRecord.parseFromBytes(sensor.scanRecord()), sensor.rssi, System.nanoTime());
            for (ScanCallback callback : new ArrayList<ScanCallback>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    public synchronized byte[] scanRecord() {
        byte[] record = new byte[24];
        byte[] head = {0x02, 0x01, 0x06, 0x14, (byte) 0xFF, 0x47, 0x48, 0x01, (byte) mode,
                (byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < name.length() && i < 10; i++) {
            record[13 + i] = (byte) name.charAt(i);
        }
        record[23] = (byte) (connectable ? 1 : 0);
        return record;
    }

    /** The services a connection discovers, Device Information first, the BG service last. */
    List<BluetoothGattService> services() {
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{FIRMWARE, HARDWARE, SERIAL}) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            ch.setValue(uuid.equals(FIRMWARE) ? firmware.getBytes() : uuid.equals(HARDWARE) ? hardware.getBytes()
                    : new byte[]{(byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial});
            info.addCharacteristic(ch);
        }
        BluetoothGattService bg = new BluetoothGattService(BG_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bg.addCharacteristic(new BluetoothGattCharacteristic(BG_INPUT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic output = new BluetoothGattCharacteristic(BG_OUTPUT,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        output.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        bg.addCharacteristic(output);
        List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
        services.add(info);
        services.add(bg);
        return services;
    }

    private static int time(byte[] command) {
        return ((command[1] & 0xFF) << 24) | ((command[2] & 0xFF) << 16) | ((command[3] & 0xFF) << 8) | (command[4] & 0xFF);
    }

    private static byte[] reply(int op, int... values) {
        byte[] reply = new byte[values.length + 1];
        reply[0] = (byte) op;
        for (int i = 0; i < values.length; i++) {
            reply[i + 1] = (byte) values[i];
        }
        return reply;
    }

    private static byte[] timeReply(int op, int ms) {
        return reply(op, ms >> 24, ms >> 16, ms >> 8, ms);
    }

    /** Takes one command written to the input and returns the output's reply. */
    synchronized byte[] handle(byte[] command) {
        commands.add(command.clone());
        int op = command[0] & 0xFF;
        switch (OpCodes.values()[op]) {
            case I2C_OP_SENSOR_TYPE_GET:
                return reply(op, mode);
            case I2C_OP_SENSOR_TYPE_SET:
                mode = command[1];
                break;
            case I2C_OP_NAME_SET:
                StringBuilder newName = new StringBuilder();
                for (int i = 1; i < command.length && command[i] != 0; i++) {
                    newName.append((char) command[i]);
                }
                name = newName.toString();
                break;
            case I2C_OP_DEVICE_CONTROL_SET:
                controls.add((int) command[1]);
                if (command[1] == DeviceControlTypes.I2C_TOGGLE_ALARM) {
                    alarm = false;
                } else if (command[1] == DeviceControlTypes.I2C_OIL_RESET) {
                    oilDetected = false;
                }
                break;
            case I2C_OP_STATUS_EXTENDED_GET:
                return reply(op, mode, alarm ? 1 : 0, oilDetected ? 1 : 0, medium, temperature);
            case I2C_OP_STATUS_EXTENDED3_GET:
                return reply(op, mode, alarm ? 1 : 0, oilDetected ? 1 : 0, medium, temperature,
                        pumpOn ? 1 : 0, overrunAlarm ? 1 : 0);
            case I2C_OP_STATUS_EXTENDED2_GET:
                return reply(op, data[0] >> 8, data[0], data[1] >> 8, data[1], data[4] >> 8, data[4],
                        data[5] >> 8, data[5], temperature, medium);
            case I2C_OP_DATA0_GET:
            case I2C_OP_DATA1_GET:
            case I2C_OP_DATA2_GET:
            case I2C_OP_DATA3_GET:
                return reply(op, data[op - 9] >> 8, data[op - 9]);
            case I2C_OP_DATA4_GET:
            case I2C_OP_DATA5_GET:
                return reply(op, data[op - 0x36 + 4] >> 8, data[op - 0x36 + 4]);
            case I2C_OP_PRINTDEBUGLEVEL_GET:
                return reply(op, debugLevel);
            case I2C_OP_PRINTDEBUGLEVEL_SET:
                debugLevel = command[1] & 0xFF;
                break;
            case I2C_OP_REQ_SUBSEQUENT_OIL_GET:
                return reply(op, oilReadings);
            case I2C_OP_REQ_SUBSEQUENT_OIL_SET:
                oilReadings = command[1] & 0xFF;
                break;
            case I2C_OP_REQ_SUBSEQUENT_WATER_GET:
                return reply(op, waterReadings);
            case I2C_OP_REQ_SUBSEQUENT_WATER_SET:
                waterReadings = command[1] & 0xFF;
                break;
            case I2C_OP_PUMPAIR_AFTER_AIR_MS_GET:
                return timeReply(op, airTimeMs);
            case I2C_OP_PUMPAIR_AFTER_AIR_MS_SET:
                airTimeMs = time(command);
                break;
            case I2C_OP_PUMPAIR_AFTER_OIL_MS_GET:
                return timeReply(op, oilTimeMs);
            case I2C_OP_PUMPAIR_AFTER_OIL_MS_SET:
                oilTimeMs = time(command);
                break;
            case I2C_OP_PUMP_OVERRUN_MS_GET:
                return timeReply(op, overrunTimeMs);
            case I2C_OP_PUMP_OVERRUN_MS_SET:
                overrunTimeMs = time(command);
                break;
            default:
                break;
        }
        return command.clone();
    }

    /** The number of commands with this opcode taken so far. */
    public synchronized int count(OpCodes op) {
        int count = 0;
        for (byte[] command : commands) {
            count += command[0] == op.ordinal() ? 1 : 0;
        }
        return count;
    }
}
