/*
 * Checks the sensor list screen: the info dialog and its opt-out, the scan that starts on create
 * with its Cancel toggle and 15 s stop, and how advertisements become rows with a name, type text
 * and icon. It also checks what a tap on a row starts, how an intent coming back from details
 * renames or removes a row, and how the screen ends without Bluetooth or BLE hardware. Two
 * simulated sensors are in range unless a test resets to none. The advertise helper plays extra
 * advertisers by handing a record straight to every registered scan callback. Rows are looked up
 * by device rather than by assumed position.
 */
package com.example.ali.bleapp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.ali.bleapp.Adapters.DevicesListAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import stubs.BgSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesListTest {
    /**
     * The two sensors have different modes, so their rows carry different type text and icons.
     */
    BgSensor tank = new BgSensor("C4:BE:84:10:20:01", 10, 0x0A1B2C3D, "Tank1");
    BgSensor sump = new BgSensor("C4:BE:84:10:20:02", 9, 0x0A1B2C3E, "Sump");
    @Rule
    public AppRun app = new AppRun();

    @Before
    public void setUp() {
        // Resets the static flags and puts both sensors in range for every test unless it resets
        // again.
        AppRun.reset(tank, sump);
    }

    private DevicesListAdapter adapter() {
        return (DevicesListAdapter) app.rows().getAdapter();
    }

    private Button scanButton() {
        // The scan toggle is the action view of the scanning_start menu item; its text reads
        // Cancel while a scan runs and is empty otherwise.
        return (Button) shadowOf(app.list.get()).getOptionsMenu().findItem(R.id.scanning_start).getActionView();
    }

    private boolean scanning() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // A scan is under way while the shadow scanner holds at least one callback.
        return !shadowOf(bt.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** Plays another advertiser: this record reaches every scan under way. */
    private void advertise(String address, byte[] record) {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // -70 is the signal strength and 0 the timestamp; the bytes are parsed the way the
        // platform parses a received advertisement.
        ScanResult result = new ScanResult(bt.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -70, 0);
        for (ScanCallback callback : shadowOf(bt.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        // Runs posted list updates before the caller counts rows.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void infoDialogShowsUntilTheUserOptsOut() {
        app.startList();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Ok", info.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The negative button opts out: neither a resume nor a fresh list screen shows a new
        // dialog afterwards.
        info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        app.list.pause().resume();
        assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
        app.startList();
        assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void infoDialogShowsAgainOnResumeAfterOk() {
        app.startList();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // Ok only closes the dialog, so the next resume shows a new one.
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        app.list.pause().resume();
        assertNotSame(info, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void listsTheSensorsInRangeWithNameTypeAndIcon() {
        // A non-connectable sump is still listed, with a grey icon, while the connectable tank
        // gets a blue one.
        sump.connectable = false;
        app.startList();
        AppRun.waitFor(() -> app.rowCount() == 2, 20000);
        // Picks the tank's row by checking the device at position 0, since either sensor may come
        // first.
        assertEquals("BG-Oil_Tank1      | Oil Mode 1", app.row(app.rows().getAdapter().getItem(0).equals(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tank.address)) ? 0 : 1));
        int sumpRow = adapter().getCurrIndex(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sump.address));
        assertEquals("BG-HW_Sump       | High Water", app.row(sumpRow));
        assertEquals(R.drawable.device_water_gray, adapter().getDeviceImage(sumpRow));
        assertEquals(R.drawable.device_oil_blue, adapter().getDeviceImage(1 - sumpRow));
        // The empty-list text hides once a row exists.
        assertEquals(View.GONE, app.list.get().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void repeatedAdvertisementUpdatesTheIconOnly() {
        app.startList();
        AppRun.waitFor(() -> app.rowCount() == 2, 20000);
        int sumpRow = adapter().getCurrIndex(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sump.address));
        // A later advertisement with changed connectability and name updates the icon in place but
        // keeps the row count and the first name seen.
        sump.connectable = false;
        sump.name = "Other";
        AppRun.waitFor(() -> adapter().getDeviceImage(sumpRow) == R.drawable.device_water_gray, 20000);
        assertEquals(2, app.rowCount());
        assertEquals("BG-HW_Sump      ", adapter().getDeviceName(sumpRow));
    }

    @Test
    public void advertisementsParseByTheMarker() {
        // Resets with no sensors, so only the records played below can add rows.
        AppRun.reset();
        app.startList();
        TextView empty = (TextView) app.list.get().findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(empty.getText().toString().contains("no Blue Guard devices"));
        byte[] bg = tank.scanRecord();
        byte[] other = bg.clone();
        // Changing the byte at index 6 makes the list ignore the record.
        other[6] = 0x49;
        advertise("00:11:22:33:44:01", other);
        // Dropping the first four bytes shifts the content, and the list ignores that record too.
        byte[] atStart = java.util.Arrays.copyOfRange(bg, 4, bg.length);
        advertise("00:11:22:33:44:02", atStart);
        assertEquals(0, app.rowCount());
        byte[] unknownMode = bg.clone();
        // A changed byte at index 8 still yields a row, but with no type prefix, an empty type
        // text and the oil icon.
        unknownMode[8] = 0x20;
        advertise("00:11:22:33:44:03", unknownMode);
        assertEquals(1, app.rowCount());
        assertEquals("Tank1      | ", app.row(0));
        assertEquals(R.drawable.device_oil_blue, adapter().getDeviceImage(0));
    }

    @Test
    public void plusRescansAndCancelOrFifteenSecondsStopIt() {
        app.startList();
        // The scan starts on create, so the toggle already shows Cancel and the progress bar is
        // up.
        assertEquals("Cancel", scanButton().getText().toString());
        assertEquals(View.VISIBLE, app.list.get().findViewById(R.id.progressBar).getVisibility());
        scanButton().performClick();
        assertFalse(scanning());
        assertEquals("", scanButton().getText().toString());
        assertEquals(View.GONE, app.list.get().findViewById(R.id.progressBar).getVisibility());
        scanButton().performClick();
        assertTrue(scanning());
        assertEquals("Cancel", scanButton().getText().toString());
        // Fifteen seconds of main looper time stop the scan without a tap.
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(scanning());
        assertEquals("", scanButton().getText().toString());
    }

    @Test
    public void tapOpensABlueSensorAndRefusesAGrayOne() {
        sump.connectable = false;
        app.startList();
        AppRun.waitFor(() -> app.rowCount() == 2, 20000);
        BluetoothDevice tankDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tank.address);
        int tankRow = adapter().getCurrIndex(tankDevice);
        // The grey sump row opens nothing and shows a toast instead.
        app.rows().performItemClick(null, 1 - tankRow, 1 - tankRow);
        assertNull(shadowOf(app.list.get()).getNextStartedActivity());
        assertEquals("Oops! Device is already connected to another device.", ShadowToast.getTextOfLatestToast());
        app.rows().performItemClick(null, tankRow, tankRow);
        // The blue row starts details with the device, padded name, address, the stub's -60 signal
        // strength and the mode, and the scan stops.
        Intent details = shadowOf(app.list.get()).getNextStartedActivity();
        assertEquals(DeviceDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(tankDevice, details.getParcelableExtra("BLE_DEVICE"));
        assertEquals("BG-Oil_Tank1     ", details.getStringExtra("BLE_DEVICE_NAME"));
        assertEquals(tank.address, details.getStringExtra("BLE_DEVICE_ADDRESS"));
        assertEquals(-60, details.getIntExtra("BLE_DEVICE_RSSI", 0));
        assertEquals(10, details.getIntExtra("BLE_DEVICE_MODE", 0));
        assertFalse(scanning());
    }

    @Test
    public void returnFromDetailsRenamesOrClearsTheRow() {
        app.startList();
        AppRun.waitFor(() -> app.rowCount() == 2, 20000);
        BluetoothDevice tankDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tank.address);
        // Builds the intent the details screen sends back, carrying a new name and mode 14.
        Intent back = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("BLE_DEVICE", tankDevice).putExtra("BLE_DEVICE_NAME", "BG-SP_Pump1").putExtra("BLE_DEVICE_MODE", 14);
        app.list.newIntent(back).resume();
        int tankRow = adapter().getCurrIndex(tankDevice);
        // The row takes the name exactly as given, without padding, and the Smart Pump icon.
        assertEquals("BG-SP_Pump1 | Smart Pump", app.row(tankRow));
        assertEquals(R.drawable.device_sp_blue, adapter().getDeviceImage(tankRow));
        // The name Clear Device removes the row instead of renaming it.
        app.list.pause().newIntent(back.putExtra("BLE_DEVICE_NAME", "Clear Device")).resume();
        assertEquals(1, app.rowCount());
        assertEquals(-1, adapter().getCurrIndex(tankDevice));
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, the screen asks to enable it; refusing finishes the screen with a
        // toast.
        MainActivity refused = app.startList();
        Intent ask = shadowOf(refused).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(refused).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        assertEquals("Oops! Application requires bluetooth to continue. Terminating the app...", ShadowToast.getTextOfLatestToast());

        // A second screen gets the same request; once Bluetooth is on and the result is OK,
        // scanning lists both sensors, and pausing stops the scan.
        MainActivity enabled = app.startList();
        ask = shadowOf(enabled).getNextStartedActivity();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(enabled).receiveResult(ask, android.app.Activity.RESULT_OK, null);
        AppRun.waitFor(() -> app.rowCount() == 2, 20000);
        app.list.pause();
        assertFalse(scanning());
    }

    @Test
    public void withoutBleHardwareTheAppEnds() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Only create is run, since without BLE the screen finishes during create and shows a
        // toast.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals("Required BLE Hardware is not available!", ShadowToast.getTextOfLatestToast());
    }
}
