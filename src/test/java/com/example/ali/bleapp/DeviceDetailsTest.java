/*
 * Drives the details screen against one simulated sensor through AppRun, which opens the list,
 * taps the row and waits on the screen's rows. The BgSensor stub counts each opcode, control and
 * command it takes, and exposes fields that tests flip to change what it reports. Most tests
 * connect first and wait until the status poll runs. They then act through the dialogs and buttons
 * a user taps, and wait with a timeout until the sensor's fields or the rows change. Each test
 * starts from a fresh sensor and reset static flags, and the rule shuts the radio and closes every
 * screen after it.
 */
package com.example.ali.bleapp;

import com.example.ali.bleapp.BLE.DefinedEnums.OpCodes;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.example.ali.bleapp.BLE.DefinedEnums;
import com.example.ali.bleapp.Utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import stubs.BgSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts with an untouched
     * sensor; the 10 is the mode that devicesLeavesWithNameAndMode expects the details screen to
     * hand back.
     */
    BgSensor tank = new BgSensor("C4:BE:84:10:20:01", 10, 0x0A1B2C3D, "Tank1");
    /**
     * AppRun's after step turns the simulated radio off and closes the advanced, details and list
     * screens in that order, so no screen or poll carries into the next test.
     */
    @Rule
    public AppRun app = new AppRun();

    @Before
    public void setUp() {
        // Clears the connected flag and the list's device count, which are static and would
        // otherwise survive a previous test, then puts only this sensor in range.
        AppRun.reset(tank);
    }

    @Test
    public void connectsAndFollowsTheStatus() {
        // Position 0 with one sensor in range; connect returns only once the Firmware and Alarm
        // State rows exist and the rows are no longer grey.
        app.connect(0, 1);
        assertEquals("1.1", app.detailsRow("Firmware"));
        assertEquals("Normal", app.detailsRow("Alarm State"));
        // By the time polling runs, exactly one overrun read has reached the sensor.
        assertEquals(1, tank.count(OpCodes.I2C_OP_PUMP_OVERRUN_MS_GET));
        // Flipping the stub's alarm changes only what later status replies carry, so the row turns
        // to Alarm only if the poll keeps running.
        tank.alarm = true;
        AppRun.waitFor(() -> "Alarm".equals(app.detailsRow("Alarm State")), 20000);
    }

    @Test
    public void setsThePumpOverrunTime() {
        app.connect(0, 1);
        // The overrun row is found by its view type, which detailsRowView maps to the label Alarm
        // State1.
        app.tapRowButton("Alarm State1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("7000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> tank.overrunTimeMs == 7000, 20000);
        int statusGets = tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET);
        // Waiting for at least two more extended status reads than were counted after the set
        // shows that the poll resumed after the write, not just that a read already in flight
        // finished.
        AppRun.waitFor(() -> tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET) > statusGets + 1, 20000);
        assertEquals(1, tank.count(OpCodes.I2C_OP_PUMP_OVERRUN_MS_SET));
    }

    /**
     * Returns the dialog most recently shown by any screen; each caller takes it right after the
     * tap that opens it.
     */
    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the button, then runs the main looper's queue so that work the click posts has
     * happened before the test waits on the sensor.
     */
    private void write(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void renameSendsTheNameAndTheListShowsIt() {
        app.connect(0, 1);
        // Opens the rename dialog the way a user does, through the edit icon in the action bar's
        // custom view.
        ShadowView.clickOn(app.details.get().getActionBar().getCustomView().findViewById(R.id.editName));
        EditText name = (EditText) shadowOf(dialog()).getView();
        name.setText("Basement");
        write(dialog(), AlertDialog.BUTTON_POSITIVE);
        // A name write ends the details screen; the test waits for that before checking what the
        // sensor stored.
        AppRun.waitFor(() -> app.details.get().isFinishing(), 20000);
        assertEquals("Basement", tank.name);
        // The list takes the intent the screen left with, and its row then shows the new name
        // behind the type prefix, with no padding.
        app.backToList(app.details.get());
        assertEquals("BG-Oil_Basement | Oil Mode 1", app.row(0));
    }

    @Test
    public void nameIsCutToTenCharactersInElevenBytes() {
        app.connect(0, 1);
        // Calls the click handler directly instead of going through the action bar.
        app.details.get().onClickEditName(null);
        EditText name = (EditText) shadowOf(dialog()).getView();
        name.setText("BasementTank2");
        // The text field itself keeps only ten characters, so the 13 typed become BasementTa.
        assertEquals("BasementTa", name.getText().toString());
        write(dialog(), AlertDialog.BUTTON_POSITIVE);
        AppRun.waitFor(() -> tank.count(OpCodes.I2C_OP_NAME_SET) == 1, 20000);
        // The last command the sensor took is the name write; the name fills bytes 1 to 10, after
        // the first byte.
        byte[] nameSet = tank.commands.get(tank.commands.size() - 1);
        assertEquals(DefinedEnums.CommonTypes.NAME_SET_REQUEST_SIZE, nameSet.length);
        assertEquals("BasementTa", new String(nameSet, 1, 10));
    }

    @Test
    public void typeChangeSendsTheModeAndTheListShowsIt() {
        app.connect(0, 1);
        ListView rows = app.detailsRows();
        // Scans every row for the one showing the current type text and taps it, so the row's
        // position does not matter.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Oil Mode 1".equals(rows.getAdapter().getItem(i))) {
                rows.performItemClick(null, i, i);
            }
        }
        // Index 8 of the type list is Smart Pump; choosing it writes mode 14 to the sensor, and
        // the list then shows the Smart Pump text.
        assertEquals("Smart Pump", dialog().getListView().getAdapter().getItem(8));
        shadowOf(dialog()).clickOnItem(8);
        AppRun.waitFor(() -> app.details.get().isFinishing(), 20000);
        assertEquals(14, tank.mode);
        app.backToList(app.details.get());
        assertEquals("BG-Oil_Tank1      | Smart Pump", app.row(0));
    }

    @Test
    public void resetButtonsClearTheAlarmAndTheOil() {
        // Both flags are set before connecting, so the rows start in the states that the two reset
        // buttons clear.
        tank.alarm = true;
        tank.oilDetected = true;
        app.connect(0, 1);
        app.tapRowButton("Alarm State");
        AppRun.waitFor(() -> "Normal".equals(app.detailsRow("Alarm State")), 20000);
        app.tapRowButton("Oil Detect");
        AppRun.waitFor(() -> "None".equals(app.detailsRow("Oil Detect")), 20000);
        // Each button sends one control, in the order tapped: the alarm toggle first, then the oil
        // reset.
        assertEquals(Arrays.asList(DefinedEnums.DeviceControlTypes.I2C_TOGGLE_ALARM,
                DefinedEnums.DeviceControlTypes.I2C_OIL_RESET), tank.controls);
    }

    @Test
    public void setsThePumpTimings() {
        app.connect(0, 1);
        app.tapRowButton("Pump Output");
        // The pump dialog holds two fields in a LinearLayout; the first, prefilled with 3000,
        // becomes the air time and the second the oil time.
        LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
        assertEquals("3000", ((EditText) fields.getChildAt(0)).getText().toString());
        ((EditText) fields.getChildAt(0)).setText("1500");
        ((EditText) fields.getChildAt(1)).setText("2500");
        write(dialog(), AlertDialog.BUTTON_POSITIVE);
        AppRun.waitFor(() -> tank.airTimeMs == 1500 && tank.oilTimeMs == 2500, 20000);
        int statusGets = tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET);
        // After one more status read, the second field's value has been stored as the after
        // timing.
        AppRun.waitFor(() -> tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET) > statusGets, 20000);
        assertEquals("2500", PreferenceUtils.getAfterTiming(app.details.get()));
    }

    @Test
    public void setsTheRequiredWaterAndOilReadings() {
        // The overrun value is set before connecting; with it, connecting leaves splashSensitivity
        // at 4.
        tank.overrunTimeMs = 0x4330;
        app.connect(0, 1);
        assertEquals(4, DeviceDetailsActivity.splashSensitivity);
        app.tapRowButton("Detected Medium");
        ((EditText) shadowOf(dialog()).getView()).setText("6");
        // The positive button writes the water readings and stores them as the splash sensitivity;
        // the neutral button on the same dialog writes the oil readings instead.
        write(dialog(), AlertDialog.BUTTON_POSITIVE);
        AppRun.waitFor(() -> tank.waterReadings == 6, 20000);
        assertEquals("6", PreferenceUtils.getSplashSensitivity(app.details.get()));
        app.tapRowButton("Detected Medium");
        ((EditText) shadowOf(dialog()).getView()).setText("9");
        write(dialog(), AlertDialog.BUTTON_NEUTRAL);
        AppRun.waitFor(() -> tank.oilReadings == 9, 20000);
    }

    @Test
    public void devicesLeavesWithNameAndMode() {
        app.connect(0, 1);
        // The devices button leaves for the list with the padded advertised name and the mode the
        // sensor was built with.
        app.details.get().onClickDevicesView(null);
        AppRun.waitFor(() -> app.details.get().isFinishing(), 20000);
        Intent back = shadowOf(app.details.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("BG-Oil_Tank1     ", back.getStringExtra("BLE_DEVICE_NAME"));
        assertEquals(10, back.getIntExtra("BLE_DEVICE_MODE", 0));
    }

    @Test
    public void droppedLinkLeavesTheScreen() {
        app.connect(0, 1);
        // dropLink ends the connection from the sensor's side, so the screen has to finish on its
        // own.
        tank.dropLink();
        AppRun.waitFor(() -> app.details.get().isFinishing(), 20000);
    }

    @Test
    public void writeResultInSecondZeroKeepsTheLink() {
        app.connect(0, 1);
        // pollPaced is true only while some thread sleeps directly inside onCharacteristicWrite,
        // which means a write result has just been taken.
        AppRun.waitFor(AppRun::pollPaced, 20000);
        // Moves the clock to the next whole minute; for example, an uptime of 125000 ms advances
        // by 55000 to 180000.
        ShadowSystemClock.advanceBy(Duration.ofMillis(60000 - SystemClock.uptimeMillis() % 60000));
        int statusGets = tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET);
        // Waits until the next status read's result reaches the same pace, so that result lands in
        // second zero of the minute, as the next assertion checks.
        AppRun.waitFor(() -> tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET) > statusGets && AppRun.pollPaced(), 20000);
        assertEquals(0, SystemClock.uptimeMillis() / 1000 % 60);
        // Lets the 2 s pace pass so the poll can send again; a further status read and a live link
        // show that a result at second zero does not end the connection.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppRun.waitFor(() -> tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET) > statusGets + 1, 20000);
        assertTrue(DeviceDetailsActivity.bleUtil.isConnected());
        assertFalse(app.details.get().isFinishing());
    }

    @Test
    public void sensorThatStopsAnsweringIsDropped() {
        app.connect(0, 1);
        AppRun.waitFor(AppRun::pollPaced, 20000);
        // With answers cleared, the test waits for one more status read to go out, lets the 2 s
        // pace pass, and expects the screen to finish and head back to the list.
        tank.answers = false;
        int statusGets = tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET);
        AppRun.waitFor(() -> tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET) > statusGets, 20000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppRun.waitFor(() -> app.details.get().isFinishing(), 20000);
        Intent back = shadowOf(app.details.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void failedFirstConnectionClearsTheDevice() {
        // The sensor refuses the link, so open is used rather than connect, which would wait for
        // rows that never come.
        tank.acceptsConnections = false;
        app.open(0, 1);
        AppRun.waitFor(() -> app.details.get().isFinishing(), 20000);
        app.backToList(app.details.get());
        // With only one sensor in range, zero rows means the list dropped the device that the
        // details screen handed back.
        assertEquals(0, app.rowCount());
    }

    @Test
    public void olderSensorsArePolledWithoutExtended3() {
        // Firmware 1.0 is polled without the extended3 and subsequent-oil reads and shows no Pump
        // Output row, yet oil detection still reaches the rows.
        tank.firmware = "1.0";
        app.connect(0, 1);
        assertEquals(0, tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET));
        assertEquals(0, tank.count(OpCodes.I2C_OP_REQ_SUBSEQUENT_OIL_GET));
        assertNull(app.detailsRow("Pump Output"));
        tank.oilDetected = true;
        AppRun.waitFor(() -> "Oil Detected".equals(app.detailsRow("Oil Detect")), 20000);
    }

    @Test
    public void emptyValuesAndShortDeviceInfoKeepTheLink() {
        app.connect(0, 1);
        // Feeds an output characteristic with an empty value straight into the value handler, then
        // an empty serial number read while deviceInfo holds a short string; extended status reads
        // must still follow.
        BluetoothGattCharacteristic output = new BluetoothGattCharacteristic(
                UUID.fromString("f0002002-0451-4000-b000-000000000000"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        output.setValue(new byte[0]);
        DeviceDetailsActivity.bleUtil.getCharacteristicValue(output);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(
                DefinedEnums.Characteristic.SERIAL_NUMBER_STRING, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        serial.setValue(new byte[0]);
        DeviceDetailsActivity.bleUtil.deviceInfo = "10 1.4 ";
        DeviceDetailsActivity.bleUtil.getCharacteristicValue(serial);
        AppRun.waitFor(() -> tank.count(OpCodes.I2C_OP_STATUS_EXTENDED_GET) > 0, 20000);
    }

    @Test
    public void advancedIsOfferedOnceTheStatusPollRuns() {
        // Uses open rather than connect, so the first Advanced tap can land before the poll runs.
        app.open(0, 1);
        AppRun.waitFor(() -> app.detailsRow("Alarm State") != null, 20000);
        boolean polling = app.polling();
        app.details.get().onClickAdvancedOption(null);
        // Advanced starts a screen exactly when the rows were already enabled at the time of the
        // tap.
        assertEquals(polling, shadowOf(app.details.get()).getNextStartedActivity() != null);
        AppRun.waitFor(app::polling, 20000);
        app.details.get().onClickAdvancedOption(null);
        Intent advanced = shadowOf(app.details.get()).getNextStartedActivity();
        assertEquals(AdvancedActivity.class.getName(), advanced.getComponent().getClassName());
    }

    @Test
    public void repliesAreTakenByTheirFirstByte() {
        app.connect(0, 1);
        // Each reply is dispatched on its first byte, and its fields are big-endian pairs: for
        // 0x38, bytes 0x01 and 0x02 give 258, 0x00 and 0x10 give 16, and the signed byte -3
        // becomes the calibration temperature.
        app.details.get().showReply(new byte[]{0x38, 0x01, 0x02, 0x00, 0x10, 0x00, 0x05, 0x00, 0x06, -3, 1});
        assertEquals(258, DeviceDetailsActivity.data0);
        assertEquals(16, DeviceDetailsActivity.data1);
        assertEquals(5, DeviceDetailsActivity.data4);
        assertEquals(6, DeviceDetailsActivity.data5);
        assertEquals(-3, DeviceDetailsActivity.temperatureToUseInCali);
        assertEquals("Water", DeviceDetailsActivity.detectedMediumLabel);
        // The single byte (byte) 200 is -56 as a signed Java byte but comes out as 200, so it is
        // read unsigned.
        app.details.get().showReply(new byte[]{0x32, (byte) 200});
        assertEquals(200, DeviceDetailsActivity.printDebugLevel);
        app.details.get().showReply(new byte[]{0x0B, 0x01, 0x00});
        assertEquals(256, DeviceDetailsActivity.data2);
        // Four bytes form one big-endian value: 0x00001F40 is 8000, which is stored as the overrun
        // timing text.
        app.details.get().showReply(new byte[]{0x41, 0x00, 0x00, 0x1F, 0x40});
        assertEquals("8000", PreferenceUtils.getOverrunTiming(app.details.get()));
        // Mode 14 in this status reply makes the type row show Smart Pump, after which no Pump
        // Output row is shown.
        app.details.get().showReply(new byte[]{0x35, 14, 1, 0, 2, 30});
        assertEquals("Alarm", app.detailsRow("Alarm State"));
        assertEquals("Oil", app.detailsRow("Detected Medium"));
        assertEquals("Smart Pump", app.detailsRow("Sensor Type"));
        assertNull(app.detailsRow("Pump Output"));
    }
}
