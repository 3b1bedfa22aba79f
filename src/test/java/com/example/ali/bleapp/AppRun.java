package com.example.ali.bleapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ali.bleapp.BLE.BleUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubs.BgSensor;
import stubs.Phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does: the list, a tap on a sensor, the screens it opens. */
class AppRun extends ExternalResource {
    ActivityController<MainActivity> list;
    ActivityController<DeviceDetailsActivity> details;
    ActivityController<AdvancedActivity> advanced;

    /** Ends what the test started: the radio and the screens. */
    @Override
    protected void after() {
        BgSensor.off();
        for (ActivityController<?> screen : new ActivityController<?>[]{advanced, details, list}) {
            if (screen != null) {
                screen.close();
            }
        }
    }

    static void reset(BgSensor... sensors) {
        BleUtil.isDeviceConnected = false;
        MainActivity.deviceCount = -1;
        Phone.setUp(sensors);
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        assertTrue("timed out", Phone.waitFor(condition, timeoutMs));
    }

    MainActivity startList() {
        list = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return list.get();
    }

    ListView rows() {
        return (ListView) list.get().findViewById(R.id.devicesListView);
    }

    int rowCount() {
        return rows().getAdapter() == null ? 0 : rows().getAdapter().getCount();
    }

    /** The name and type a row shows. */
    String row(int position) {
        View row = rows().getAdapter().getView(position, null, rows());
        return ((TextView) row.findViewById(R.id.deviceName)).getText() + " | "
                + ((TextView) row.findViewById(R.id.sensorType)).getText();
    }

    /** Opens the list, waits for the sensors, taps the one at this position. */
    DeviceDetailsActivity open(int position, int sensorsInRange) {
        startList();
        waitFor(() -> rowCount() == sensorsInRange, 20000);
        rows().performItemClick(null, position, position);
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        details = Robolectric.buildActivity(DeviceDetailsActivity.class, next).setup();
        return details.get();
    }

    /** Opens a sensor and waits for its status rows and for the status poll to run. */
    DeviceDetailsActivity connect(int position, int sensorsInRange) {
        DeviceDetailsActivity activity = open(position, sensorsInRange);
        waitFor(() -> detailsRow("Firmware") != null && detailsRow("Alarm State") != null, 20000);
        waitFor(this::polling, 20000);
        return activity;
    }

    /** True while the details rows are not grey: the status poll runs and no set is under way. */
    boolean polling() {
        return detailsRows().getAdapter().isEnabled(0);
    }

    /**
     * True while the radio waits out BleUtil's 2 s poll pace, which it does right after taking a
     * write result; no write is then under way.
     */
    static boolean pollPaced() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 1; i < stack.length; i++) {
                if (stack[i].getMethodName().equals("onCharacteristicWrite") && stack[i - 1].getMethodName().equals("sleep")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps Advanced on the details screen and opens the screen it starts. */
    AdvancedActivity openAdvanced() {
        details.get().onClickAdvancedOption(null);
        Intent next = shadowOf(details.get()).getNextStartedActivity();
        advanced = Robolectric.buildActivity(AdvancedActivity.class, next).setup();
        return advanced.get();
    }

    ListView detailsRows() {
        return (ListView) details.get().findViewById(R.id.detailsListView);
    }

    /** The first details row with this label, or null; the overrun row is "Alarm State1". */
    private View detailsRowView(String label) {
        ListView rows = detailsRows();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            String type = rows.getAdapter().getItemViewType(i) == 5 ? "Alarm State1"
                    : ((TextView) row.findViewById(R.id.type)).getText().toString();
            if (label.equals(type)) {
                return row;
            }
        }
        return null;
    }

    /** The value the first row with this label shows, or null. */
    String detailsRow(String label) {
        View row = detailsRowView(label);
        return row == null ? null : ((TextView) row.findViewById(R.id.details)).getText().toString();
    }

    /** Waits, as a user does, for the rows to turn from grey, then taps the button of the first row with this label. */
    void tapRowButton(String label) {
        waitFor(this::polling, 20000);
        View row = detailsRowView(label);
        if (row == null) {
            throw new AssertionError("no row " + label);
        }
        View button = row.findViewById(R.id.resetBtn);
        assertTrue(label + " has no button", button.getVisibility() == View.VISIBLE);
        button.performClick();
    }

    /** Hands the intent a screen left with to the list, as the system does for its flags. */
    void backToList(Activity from) {
        Intent back = shadowOf(from).getNextStartedActivity();
        list.newIntent(back).resume();
        ShadowLooper.idleMainLooper();
    }
}
