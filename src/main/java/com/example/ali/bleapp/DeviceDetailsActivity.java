/*
 * Runs the screen for one connected sensor: it connects through BleUtil, turns the sensor's
 * replies into list rows and static fields, and sends settings typed into dialogs. On connect,
 * uiDeviceConnected starts service discovery and RSSI monitoring. Discovered services lead to a
 * device-information request, and a notification enables the rows. Each command goes through
 * sendCommand, which asks for the last service's characteristics; uiCharacteristicForService then
 * writes the bytes. Replies come in through uiNewValueForCharacteristic, are moved to the main
 * thread and routed by showReply. Leaving waits for the link to drop, then returnToList opens the
 * device list only once.
 */
package com.example.ali.bleapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ali.bleapp.Adapters.DeviceDetailsAdapter;
import com.example.ali.bleapp.BLE.BleStorageClass;
import com.example.ali.bleapp.BLE.BleUtil;
import com.example.ali.bleapp.BLE.BleUtilCallbacks;
import com.example.ali.bleapp.BLE.DefinedEnums;
import com.example.ali.bleapp.Utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Connects to the sensor picked in the list, shows its live status and changes its settings.
 * Replies arrive from BleUtil and are taken by their first byte, in the layout that the
 * sensor's stand-in (stubs/sensor/java/stubs/BgSensor.java) gives in its header.
 */
public class DeviceDetailsActivity extends Activity implements BleUtilCallbacks {

    /**
     * These fields are static, so each onCreate replaces bleUtil and availableServices for every
     * user of the class, not just this screen.
     */
    public static BleUtil bleUtil;
    /**
     * Commands go to the last element, so this must hold at least one service before sendCommand
     * or sendAdvancedRequests runs; an empty list there throws IndexOutOfBoundsException.
     */
    public static List<BluetoothGattService> availableServices = new ArrayList<BluetoothGattService>();
    public static String connectedDeviceName = "";
    /**
     * Filled by showReply: the debug level from a 0x32 reply, data0 to data5 from the two-byte
     * replies 0x09 to 0x0C, 0x36 and 0x37 and from the combined 0x38 reply, which also sets the
     * temperature and medium label.
     */
    public static int printDebugLevel;
    public static int data0, data1, data2, data3, data4, data5;
    public static int temperatureToUseInCali;
    public static String detectedMediumLabel = "";
    /**
     * Last values the user wrote from this screen's dialogs, set before the sensor has answered.
     */
    public static int splashSensitivity;
    public static int userOilTime;
    public static int userOverrunTime;

    /** Type names for modes 6..15, in mode order. */
    static final int[] MODE_NAMES = {R.string.menu1, R.string.menu2, R.string.menu3, R.string.menu4,
            R.string.oil_mode1, R.string.oil_mode2, R.string.oil_mode3, R.string.oil_mode4,
            R.string.oil_mode5, R.string.oil_mode6};
    /**
     * Indexed directly by a reply's medium byte; mediumLabel gives Unknown for any index outside
     * it, including negative bytes.
     */
    static final String[] MEDIUM_LABELS = {"Air", "Water", "Oil"};

    private BluetoothDevice device;
    /**
     * Integer.MIN_VALUE when the intent carried no mode; the sensor type dialog changes it and
     * returnToList hands it back to MainActivity.
     */
    private int deviceMode;
    /**
     * Starts from the value in the intent, then follows uiNewRssiAvailable; the Signal row shows
     * it only when the next status reply redraws the rows.
     */
    private int rssi;
    /**
     * Read and set only inside returnToList's main-thread runnable, so when both a disconnect
     * callback and a direct return call it, only the first opens the list.
     */
    private boolean isLeaving = false;

    /**
     * Parallel lists: index i of each describes row i, so addRow appends to all five and
     * showStatus clears all five. They are final because the adapter was built on these very
     * objects.
     */
    private final ArrayList<String> detailsListType = new ArrayList<String>();
    private final ArrayList<String> detailsListValue = new ArrayList<String>();
    private final ArrayList<Integer> imagesList = new ArrayList<Integer>();
    private final ArrayList<String> textColorList = new ArrayList<String>();
    private final ArrayList<Boolean> resetButtonList = new ArrayList<Boolean>();
    private DeviceDetailsAdapter detailsAdapter;
    private TextView actionBarTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details);

        Intent intent = getIntent();
        device = intent.getParcelableExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE);
        connectedDeviceName = intent.getStringExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE_NAME);
        deviceMode = intent.getIntExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE_MODE, Integer.MIN_VALUE);
        rssi = intent.getIntExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE_RSSI, 0);

        View customActionBarView = ((LayoutInflater) getActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_action_bar, null);
        Typeface customFontRegular = Typeface.createFromAsset(getAssets(), "font/Lato_Regular.ttf");
        actionBarTitleView = (TextView) customActionBarView.findViewById(R.id.title);
        actionBarTitleView.setTypeface(Typeface.createFromAsset(getAssets(), "font/Lato_Semibold.ttf"));
        actionBarTitleView.setText(connectedDeviceName);
        actionBarTitleView.setTextColor(getResources().getColor(R.color.white_color));
        // Both text options get the regular font and white colour; only their labels differ.
        for (int id : new int[]{R.id.name, R.id.advancedOption}) {
            TextView option = (TextView) customActionBarView.findViewById(id);
            option.setTypeface(customFontRegular);
            option.setText(id == R.id.name ? "Devices" : "Advanced");
            option.setTextColor(getResources().getColor(R.color.white_color));
        }
        // Edit is made visible only here; AdvancedTest checks that it stays hidden on the advanced
        // screen.
        customActionBarView.findViewById(R.id.editName).setVisibility(View.VISIBLE);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setCustomView(customActionBarView);
        getActionBar().setDisplayShowCustomEnabled(true);

        ListView detailsListView = (ListView) findViewById(R.id.detailsListView);
        detailsAdapter = new DeviceDetailsAdapter(this, detailsListType, detailsListValue, imagesList,
                textColorList, resetButtonList);
        detailsListView.setAdapter(detailsAdapter);
        // Rows start greyed, so takesCommands refuses every command until uiGotNotification
        // enables them.
        detailsAdapter.setAllItemsEnabled(false);
        detailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is found by its label, so this string must match the one showStatus
                // passes to addRow.
                if (detailsListType.get(position).equals("Sensor Type")) {
                    showSensorTypeDialog();
                }
            }
        });

        // availableServices is static, so a fresh list drops services left by an earlier screen
        // before connect starts a new chain of callbacks.
        availableServices = new ArrayList<BluetoothGattService>();
        bleUtil = new BleUtil(this, this);
        bleUtil.initialize();
        bleUtil.connect(device.getAddress(), this);
    }

    /** Sends a command to the BG service, which is the last one discovered. */
    private void sendCommand(int... command) {
        // Only asks for the characteristics; the bytes travel with the request and are written in
        // uiCharacteristicForService.
        bleUtil.getCharacteristicsForService(availableServices.get(availableServices.size() - 1),
                bleUtil.convertIntToByteArray(command));
    }

    /**
     * The rows turn from grey once the status poll runs with notifications on, and grey again
     * during a set; while they are grey the screen takes no command.
     */
    private boolean takesCommands() {
        return detailsAdapter.areAllItemsEnabled();
    }

    /** Pauses the status poll and greys the rows until the next status arrives, then sends a set. */
    private void sendSetCommand(int... command) {
        bleUtil.isStatusSetRequestOn = true;
        // Rows are greyed before sending, so a second tap during the set fails takesCommands until
        // the next notification enables them again.
        detailsAdapter.setAllItemsEnabled(false);
        detailsAdapter.notifyDataSetChanged();
        sendCommand(command);
    }

    /** Returns the 32-bit big-endian form of a time in ms after the opcode. */
    static int[] timeCommand(DefinedEnums.OpCodes opCode, int ms) {
        // Example: ms = 1500 is 0x000005DC, giving {opcode, 0, 0, 5, 220}. Callers pass only
        // values they have already checked to be non-negative.
        return new int[]{opCode.ordinal(), (ms >> 24) & 0xFF, (ms >> 16) & 0xFF, (ms >> 8) & 0xFF, ms & 0xFF};
    }

    /** Builds NAME_SET: the opcode, then the name's characters padded with zeros. */
    static int[] nameCommand(String name) {
        // Entries after the name keep Java's default of 0, which forms the padding.
        // NAME_SET_REQUEST_SIZE must exceed USER_ENTERED_NAME_MAX_SIZE by at least one, or index i
        // + 1 runs past the end.
        int[] command = new int[DefinedEnums.CommonTypes.NAME_SET_REQUEST_SIZE];
        command[0] = DefinedEnums.OpCodes.I2C_OP_NAME_SET.ordinal();
        for (int i = 0; i < name.length() && i < DefinedEnums.CommonTypes.USER_ENTERED_NAME_MAX_SIZE; i++) {
            // Each char is stored as its UTF-16 code; "Tank1" fills entries 1 to 5 with 84, 97,
            // 110, 107 and 49.
            command[i + 1] = name.charAt(i);
        }
        return command;
    }

    /**
     * Reads size bytes from index as one unsigned big-endian number and stops at the end of the
     * array, so a short reply gives fewer bytes rather than an exception. Example: bytes 0x02 0x00
     * at index 1 give 512. A four-byte value of 0x80000000 or more comes out negative as an int.
     */
    private static int unsigned(byte[] value, int index, int size) {
        int result = 0;
        for (int i = index; i < index + size && i < value.length; i++) {
            result = (result << 8) | (value[i] & 0xFF);
        }
        return result;
    }

    private static String mediumLabel(int medium) {
        return medium >= 0 && medium < MEDIUM_LABELS.length ? MEDIUM_LABELS[medium] : "Unknown";
    }

    private String modeLabel(int mode) {
        // Reply bytes are signed, so a mode byte above 127 is negative and falls outside the range
        // to Unknown. Inside the range, the offset from MODE0 indexes MODE_NAMES, the inverse of
        // showSensorTypeDialog's mapping.
        return mode >= DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE0 && mode <= DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE9
                ? getString(MODE_NAMES[mode - DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE0]) : "Unknown";
    }

    /** Takes a reply by its first byte: rows, static fields and the advanced screen follow it. */
    void showReply(byte[] value) {
        // Masking with 0xFF keeps codes above 0x7F positive so they can match the cases. Unknown
        // codes fall through with no effect, and an empty array throws on value[0].
        switch (value[0] & 0xFF) {
            // Both are status replies; showStatus reads 0x39 as the longer form that carries pump
            // bytes.
            case 0x35:
            case 0x39:
                showStatus(value);
                break;
            case 0x32:
                // A one-byte level from 0 to 255; the advanced screen is updated through its
                // static method.
                printDebugLevel = unsigned(value, 1, 1);
                AdvancedActivity.updateUIDebugLevel(String.valueOf(printDebugLevel));
                break;
            case 0x09:
                data0 = unsigned(value, 1, 2);
                break;
            case 0x0A:
                data1 = unsigned(value, 1, 2);
                break;
            case 0x0B:
                data2 = unsigned(value, 1, 2);
                break;
            case 0x0C:
                data3 = unsigned(value, 1, 2);
                // Only this fourth single reading refreshes the advanced screen, so data0 to data2
                // appear together with data3 once it arrives.
                AdvancedActivity.updateUIReadCaliData();
                break;
            case 0x36:
                data4 = unsigned(value, 1, 2);
                break;
            case 0x37:
                data5 = unsigned(value, 1, 2);
                break;
            case 0x38:
                // The combined reply needs at least 11 bytes: two-byte values at 1, 3, 5 and 7,
                // then a signed temperature byte at 9 and the medium at 10. A shorter array throws
                // on value[9] or value[10].
                data0 = unsigned(value, 1, 2);
                data1 = unsigned(value, 3, 2);
                data4 = unsigned(value, 5, 2);
                data5 = unsigned(value, 7, 2);
                temperatureToUseInCali = value[9];
                detectedMediumLabel = mediumLabel(value[10]);
                AdvancedActivity.updateUIReadCaliData2();
                break;
            case 0x3C:
                // The four-byte timings are stored as decimal strings, which the timing dialogs
                // then show as their starting text.
                PreferenceUtils.putNormalTiming(this, "" + unsigned(value, 1, 4));
                break;
            case 0x3E:
                PreferenceUtils.putAfterTiming(this, "" + unsigned(value, 1, 4));
                break;
            case 0x41:
                PreferenceUtils.putOverrunTiming(this, "" + unsigned(value, 1, 4));
                break;
        }
    }

    /**
     * isAlarm picks both the icon and the colour, so those two lists always agree for a row.
     */
    private void addRow(String type, String value, boolean isAlarm, boolean showButton) {
        detailsListType.add(type);
        detailsListValue.add(value);
        imagesList.add(isAlarm ? android.R.drawable.presence_busy : android.R.drawable.presence_online);
        textColorList.add(isAlarm ? "#D32F2F" : "#388E3C");
        resetButtonList.add(showButton);
    }

    private void showStatus(byte[] status) {
        detailsListType.clear();
        detailsListValue.clear();
        imagesList.clear();
        textColorList.clear();
        resetButtonList.clear();
        // Status layout: byte 0 opcode, 1 mode, 2 alarm, 3 oil, 4 medium, 5 signed temperature in
        // C; a 0x39 reply adds 6 pump output and 7 overrun. This gives 9 rows for 0x35 and 11 for
        // 0x39, in the order below.
        boolean isExtended3 = (status[0] & 0xFF) == 0x39;
        boolean alarm = status[2] != 0;
        boolean oil = status[3] != 0;
        addRow("Alarm State", alarm ? "Alarm" : "Normal", alarm, alarm);
        addRow("Oil Detect", oil ? "Oil Detected" : "None", oil, oil);
        // The medium row offers its button only for the longer reply.
        addRow("Detected Medium", mediumLabel(status[4]), false, isExtended3);
        if (isExtended3) {
            boolean overrun = status[7] != 0;
            addRow("Pump Output", status[6] != 0 ? "On" : "Off", false, true);
            addRow("Alarm State1", overrun ? "Pump Overrun" : "Normal", overrun, true);
        }
        addRow("Sensor Type", modeLabel(status[1]), false, false);
        addRow("Temperature", status[5] + " C", false, false);
        // Splits into at most three parts, the third keeping any later spaces: "1.2 B 00 7" gives
        // 1.2, B and "00 7". Any part that is missing shows as an empty row.
        String[] info = bleUtil.deviceInfo.split(" ", 3);
        addRow("Firmware", info[0], false, false);
        addRow("Hardware", info.length > 1 ? info[1] : "", false, false);
        addRow("Serial Number", info.length > 2 ? info[2] : "", false, false);
        addRow("Signal", rssi + " dBm", false, false);
        detailsAdapter.notifyDataSetChanged();
    }

    private EditText numberField(String hint, String value) {
        EditText field = new EditText(this);
        // A number keyboard without a sign key.
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setHint(hint);
        field.setText(value);
        return field;
    }

    /**
     * Returns -1 for empty, non-numeric or out-of-int-range text; callers treat any negative
     * result as no valid input.
     */
    private static int parse(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void onClickResetAlarm(View view) {
        if (!takesCommands()) {
            return;
        }
        sendSetCommand(DefinedEnums.OpCodes.I2C_OP_DEVICE_CONTROL_SET.ordinal(),
                DefinedEnums.DeviceControlTypes.I2C_TOGGLE_ALARM);
    }

    public void onClickResetOil(View view) {
        if (!takesCommands()) {
            return;
        }
        sendSetCommand(DefinedEnums.OpCodes.I2C_OP_DEVICE_CONTROL_SET.ordinal(),
                DefinedEnums.DeviceControlTypes.I2C_OIL_RESET);
    }

    public void onClickPumpTimings(View view) {
        if (!takesCommands()) {
            return;
        }
        final EditText airField = numberField("Pump time after air (ms)", PreferenceUtils.getNormalTiming(this));
        final EditText oilField = numberField("Pump time after oil (ms)", PreferenceUtils.getAfterTiming(this));
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(airField);
        fields.addView(oilField);
        new AlertDialog.Builder(this).setTitle("Pump Timings").setView(fields)
                .setPositiveButton("Write", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int airTime = parse(airField);
                        int oilTime = parse(oilField);
                        // Nothing is saved or sent unless both fields hold numbers.
                        if (airTime >= 0 && oilTime >= 0) {
                            userOilTime = oilTime;
                            PreferenceUtils.putNormalTiming(DeviceDetailsActivity.this, "" + airTime);
                            PreferenceUtils.putAfterTiming(DeviceDetailsActivity.this, "" + oilTime);
                            sendSetCommand(timeCommand(DefinedEnums.OpCodes.I2C_OP_PUMPAIR_AFTER_AIR_MS_SET, airTime));
                        }
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    public void onClickOverrun(View view) {
        if (!takesCommands()) {
            return;
        }
        final EditText overrunField = numberField("Pump overrun time (ms)", PreferenceUtils.getOverrunTiming(this));
        new AlertDialog.Builder(this).setTitle("Pump Overrun").setView(overrunField)
                .setPositiveButton("Write", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int overrunTime = parse(overrunField);
                        if (overrunTime >= 0) {
                            userOverrunTime = overrunTime;
                            PreferenceUtils.putOverrunTiming(DeviceDetailsActivity.this, "" + overrunTime);
                            sendSetCommand(timeCommand(DefinedEnums.OpCodes.I2C_OP_PUMP_OVERRUN_MS_SET, userOverrunTime));
                        }
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /** Required subsequent water (splash sensitivity) or oil readings, one byte each. */
    public void onClickReadings(View view) {
        if (!takesCommands()) {
            return;
        }
        final EditText readingsField = numberField("Required readings (0..255)", PreferenceUtils.getSplashSensitivity(this));
        // One listener serves both Water and Oil; which tells them apart, and the range check
        // below runs first for both.
        DialogInterface.OnClickListener write = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int readings = parse(readingsField);
                // Keeps the value within the single byte that the command carries.
                if (readings < 0 || readings > 255) {
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    splashSensitivity = readings;
                    PreferenceUtils.putSplashSensitivity(DeviceDetailsActivity.this, "" + readings);
                    sendSetCommand(DefinedEnums.OpCodes.I2C_OP_REQ_SUBSEQUENT_WATER_SET.ordinal(), readings);
                } else {
                    sendSetCommand(DefinedEnums.OpCodes.I2C_OP_REQ_SUBSEQUENT_OIL_SET.ordinal(), readings);
                }
            }
        };
        new AlertDialog.Builder(this).setTitle("Required Subsequent Readings").setView(readingsField)
                .setPositiveButton("Water", write).setNeutralButton("Oil", write)
                .setNegativeButton("Cancel", null).show();
    }

    public void onClickEditName(View view) {
        if (!takesCommands()) {
            return;
        }
        final EditText nameField = new EditText(this);
        nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DefinedEnums.CommonTypes.USER_ENTERED_NAME_MAX_SIZE)});
        new AlertDialog.Builder(this).setTitle("Device Name").setView(nameField)
                .setPositiveButton("Write", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameField.getText().toString();
                        if (name.length() > 0) {
                            // Keeps the prefix up to and including the first underscore and
                            // replaces the rest: "BG_Tank1" with "Pump" becomes "BG_Pump". With no
                            // underscore, indexOf gives -1, so substring(0, 0) leaves only the new
                            // name.
                            connectedDeviceName = connectedDeviceName.substring(0, connectedDeviceName.indexOf('_') + 1) + name;
                            sendSetCommand(nameCommand(name));
                        }
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    private void showSensorTypeDialog() {
        String[] names = new String[MODE_NAMES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(MODE_NAMES[i]);
        }
        new AlertDialog.Builder(this).setTitle("Sensor Type").setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // List position i maps to mode MODE0 + i, matching modeLabel's offset.
                deviceMode = which + DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE0;
                sendSetCommand(DefinedEnums.OpCodes.I2C_OP_SENSOR_TYPE_SET.ordinal(), deviceMode);
            }
        }).show();
    }

    public void onClickAdvancedOption(View view) {
        if (bleUtil.isConnected() && !availableServices.isEmpty() && takesCommands()) {
            // Raises the same flag that sendSetCommand raises, before the advanced screen starts
            // its own requests.
            bleUtil.isStatusSetRequestOn = true;
            startActivity(new Intent(this, AdvancedActivity.class));
        }
    }

    /** Leaves once the link is down; BleUtil reports that through uiDeviceDisconnected. */
    public void onClickDevicesView(View view) {
        if (bleUtil.isConnected()) {
            bleUtil.disconnect();
        } else {
            returnToList(connectedDeviceName);
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path, so it too waits for the link to drop before leaving.
        onClickDevicesView(null);
    }

    private void returnToList(final String name) {
        // Callers include Bluetooth callbacks, so the work is posted to the main thread, where
        // isLeaving is checked and set on one thread only.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLeaving) {
                    return;
                }
                isLeaving = true;
                bleUtil.stopMonitoringRssiValue();
                Intent intent = new Intent(DeviceDetailsActivity.this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity below this screen
                // instead of stacking a new one; that activity receives the extras below.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE, device);
                // name is connectedDeviceName, possibly renamed, or "Clear Device" after a failed
                // first connect.
                intent.putExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE_NAME, name);
                intent.putExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE_MODE, deviceMode);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!bleUtil.isConnected()) {
            bleUtil.close();
        }
    }

    // BleUtil's callbacks, on the Bluetooth thread

    public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
    }

    public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
        // Discovery leads to uiAvailableServices, which continues the start-up chain.
        bleUtil.startServicesDiscovery();
        bleUtil.startMonitoringRssiValue();
    }

    public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
        returnToList(connectedDeviceName);
    }

    public void uiDeviceFirstConnectFailed() {
        returnToList("Clear Device");
    }

    public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
        // Null or empty results are ignored, leaving availableServices empty, so no command can be
        // sent yet.
        if (services == null || services.isEmpty()) {
            return;
        }
        // Copied, so later changes to the passed list cannot change which service is last.
        availableServices = new ArrayList<BluetoothGattService>(services);
        // The flag is set before the request; showStatus later splits bleUtil.deviceInfo into
        // firmware, hardware and serial number.
        bleUtil.isDeviceInfoReqOn = true;
        bleUtil.sendDeviceRequest("Firmware Revision String");
    }

    public void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                           List<BluetoothGattCharacteristic> chars, byte[] sendData) {
        // sendData goes to every characteristic named BG Input Char, so two such characteristics
        // would each get it, and with none the command is dropped.
        for (BluetoothGattCharacteristic characteristic : chars) {
            String uuid = characteristic.getUuid().toString().toLowerCase(Locale.getDefault());
            if (BleStorageClass.getCharacteristicName(uuid).equals("BG Input Char")) {
                bleUtil.writeDataToCharacteristic(characteristic, sendData);
            }
        }
    }

    public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                         BluetoothGattCharacteristic characteristic) {
        // The value that is read arrives through uiNewValueForCharacteristic.
        bleUtil.requestCharacteristicValue(characteristic);
    }

    public void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                            BluetoothGattCharacteristic ch, String strValue, int intValue,
                                            final byte[] rawValue, String timestamp) {
        // showReply changes views and the adapter's lists, so it must run on the main thread;
        // rawValue is final so the runnable can capture it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showReply(rawValue);
            }
        });
    }

    public void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic characteristic) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This is what makes takesCommands true, both at first and after each set has
                // greyed the rows.
                detailsAdapter.setAllItemsEnabled(true);
                detailsAdapter.notifyDataSetChanged();
            }
        });
    }

    public void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic ch, String description) {
    }

    public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                              BluetoothGattCharacteristic ch, final String description, final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeviceDetailsActivity.this, "Write failed (" + status + "): " + description, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) {
        // Only stored here; the Signal row picks it up on the next showStatus.
        this.rssi = rssi;
    }

    public void sendAdvancedRequests(byte[] sendData) {
        // Goes to the same service as sendCommand, but with bytes already built; availableServices
        // must not be empty.
        bleUtil.getCharacteristicsForService(availableServices.get(availableServices.size() - 1), sendData);
    }
}
