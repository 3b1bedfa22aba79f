/*
 * Robolectric tests of the advanced screen against a BgSensor named tank, which records the
 * commands it receives and answers from fields the tests can change. setUp resets the app around
 * tank, connects and opens the advanced screen. It then waits until the debug level and a first
 * extended-2 reply are shown, so each test starts while polling runs. The tests check shown
 * values, which controls reach the sensor, limits on the debug level, the return to the status
 * poll, a dropped link and reopening the screen.
 */
package com.example.ali.bleapp;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ali.bleapp.BLE.BleUtil;
import com.example.ali.bleapp.BLE.DefinedEnums.OpCodes;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import stubs.BgSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedTest {
    BgSensor tank = new BgSensor("C4:BE:84:10:20:01", 10, 0x0A1B2C3D, "Tank1");
    @Rule
    public AppRun app = new AppRun();
    AdvancedActivity advanced;
    /**
     * Counts non-empty updates of readCaliData2, one for each extended-2 reply shown;
     * waitForPollAfterControl compares against it.
     */
    int extended2Shown;

    @Before
    public void setUp() {
        AppRun.reset(tank);
        app.connect(0, 1);
        advanced = app.openAdvanced();
        ((TextView) advanced.findViewById(R.id.readCaliData2)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable shown) {
                extended2Shown += shown.length() > 0 ? 1 : 0;
            }
        });
        // Both waits allow 20 s, and AppRun.waitFor runs the main loop while it waits.
        AppRun.waitFor(() -> text(R.id.debugLevel).length() > 0, 20000);
        AppRun.waitFor(() -> extended2Shown > 0, 20000);
    }

    /** Waits, as a user does, until the extended-2 poll that this control's reply started has shown its reply. */
    private void waitForPollAfterControl(int control) {
        // First waits until the sensor has received this many device controls.
        AppRun.waitFor(() -> tank.controls.size() == control, 20000);
        int controls = 0;
        int getsBefore = 0;
        // Reads tank.commands under the sensor's lock, since commands are added on another thread
        // while this loop runs.
        synchronized (tank) {
            // Counts extended-2 gets sent before the control-th device control. For example, get,
            // get, control with control 1 gives 2, so the wait below needs a third reply shown,
            // the one after the control.
            for (byte[] command : tank.commands) {
                if (command[0] == OpCodes.I2C_OP_DEVICE_CONTROL_SET.ordinal() && ++controls == control) {
                    break;
                }
                getsBefore += command[0] == OpCodes.I2C_OP_STATUS_EXTENDED2_GET.ordinal() ? 1 : 0;
            }
        }
        // A final copy, since the lambda cannot capture getsBefore, which the loop changes.
        final int repliesBefore = getsBefore;
        AppRun.waitFor(() -> extended2Shown > repliesBefore, 20000);
    }

    private String text(int id) {
        return ((TextView) advanced.findViewById(id)).getText().toString();
    }

    private void enterDebugLevel(String level) {
        advanced.onClickPrintDebugLevel(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(level);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main loop before the next entry is typed.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheDebugLevelAndPollsExtended2() {
        // These values come from tank's starting state.
        assertEquals("Print Debug Level: 2", text(R.id.debugLevel));
        AppRun.waitFor(() -> text(R.id.readCaliData2).equals("512 : 498 (20 : 22) [21C] Air"), 20000);
        // Changing tank's fields shows up on a later poll without any tap.
        tank.data[0] = 600;
        tank.medium = 1;
        AppRun.waitFor(() -> text(R.id.readCaliData2).equals("600 : 498 (20 : 22) [21C] Water"), 20000);
    }

    @Test
    public void calibrationButtonsSendTheirControls() {
        advanced.onClickStartCalibration(null);
        waitForPollAfterControl(1);
        advanced.onClickForceCalibration(null);
        waitForPollAfterControl(2);
        advanced.onClickCurrentCalibration(null);
        AppRun.waitFor(() -> tank.controls.size() == 3, 20000);
        // Each button sends one device control, in the order tapped; the test waits for a poll
        // between taps, as a user would.
        assertEquals(Arrays.asList(1, 10, 9), tank.controls);
    }

    @Test
    public void setsThePrintDebugLevelWithinAByteOnly() {
        // Empty, 256 and -1 must all be refused, so only 255 reaches the sensor, and only once.
        enterDebugLevel("");
        enterDebugLevel("256");
        enterDebugLevel("-1");
        enterDebugLevel("255");
        AppRun.waitFor(() -> tank.debugLevel == 255, 20000);
        assertEquals(1, tank.count(OpCodes.I2C_OP_PRINTDEBUGLEVEL_SET));
        assertEquals("Print Debug Level: 255", text(R.id.debugLevel));
    }

    @Test
    public void readsTheCalibrationData() {
        advanced.onClickReadCaliData(null);
        AppRun.waitFor(() -> text(R.id.readCaliData).equals("Cal: 1030 : 1044"), 20000);
    }

    @Test
    public void backReturnsToTheStatusPoll() {
        advanced.onClickDevicesView(null);
        assertTrue(advanced.isFinishing());
        int statusGets = tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET);
        // Needing more than one new get shows that polling goes on, not just a request already
        // under way.
        AppRun.waitFor(() -> tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET) > statusGets + 1, 20000);
    }

    @Test
    public void editIsNotOfferedOnTheAdvancedScreen() {
        View edit = advanced.getActionBar().getCustomView().findViewById(R.id.editName);
        assertFalse("a user could tap Edit, which this screen has no handler for", edit.isShown());
    }

    @Test
    public void droppedLinkLeavesTheScreenOnTheMainThread() throws InterruptedException {
        tank.dropLink();
        // Waits without running the main loop (AppRun.waitFor runs it), so only a thread of its own could finish the screen.
        long end = System.currentTimeMillis() + 20000;
        while (BleUtil.isDeviceConnected && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Gives any other thread five more seconds to finish the screen before the check below.
        Thread.sleep(5000);
        assertFalse("the connection check left the screen off the main thread", advanced.isFinishing());
        // Once the main loop runs, the screen must finish.
        AppRun.waitFor(() -> advanced.isFinishing(), 20000);
    }

    @Test
    public void openedAgainTheScreenShowsTheDebugLevel() {
        advanced.onClickDevicesView(null);
        // Destroys the first advanced screen through its controller after it has finished.
        app.advanced.pause().stop().destroy();
        // The status poll must resume before the screen is opened again.
        AppRun.waitFor(app::polling, 20000);
        advanced = app.openAdvanced();
        AppRun.waitFor(() -> text(R.id.debugLevel).length() > 0, 20000);
    }
}
