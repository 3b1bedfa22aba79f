package com.example.ali.bleapp;

import com.example.ali.bleapp.BLE.DefinedEnums.OpCodes;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.BgSensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsTest {
    BgSensor tank = new BgSensor("C4:BE:84:10:20:01", 10, 0x0A1B2C3D, "Tank1");
    AppRun app = new AppRun();

    @Before
    public void setUp() {
        AppRun.reset(tank);
    }

    @Test
    public void connectsAndFollowsTheStatus() {
        app.connect(0, 1);
        assertEquals("1.1", app.detailsRow("Firmware"));
        assertEquals("Normal", app.detailsRow("Alarm State"));
        assertEquals(1, tank.count(OpCodes.I2C_OP_PUMP_OVERRUN_MS_GET));
        tank.alarm = true;
        AppRun.waitFor(() -> "Alarm".equals(app.detailsRow("Alarm State")), 6000);
    }

    @Test
    public void setsThePumpOverrunTime() {
        app.connect(0, 1);
        app.tapRowButton("Alarm State1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("7000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> tank.overrunTimeMs == 7000, 3000);
        int statusGets = tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET);
        AppRun.waitFor(() -> tank.count(OpCodes.I2C_OP_STATUS_EXTENDED3_GET) > statusGets + 1, 6000);
        assertEquals(1, tank.count(OpCodes.I2C_OP_PUMP_OVERRUN_MS_SET));
    }
}
