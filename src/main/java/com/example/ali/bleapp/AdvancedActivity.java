/*
 * Shows an advanced calibration screen for the connected BLE device: buttons send calibration,
 * debug-level and data-read commands, and static update methods write the device's values into
 * three text views. Every command is an int array holding an opcode ordinal plus an optional
 * argument, converted by the shared BleUtil and written to the last entry of
 * DeviceDetailsActivity.availableServices. Two timers run. One polls STATUS_EXTENDED2_GET every
 * 2000 ms, and the other closes the screen once the connection flag drops. Each command button
 * stops the poll first; updateUIReadCaliData, updateUIDebugLevel and the debug dialog's Cancel
 * start it again, while onPause cancels both timers and onResume rebuilds them after a pause.
 */
package com.example.ali.bleapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ali.bleapp.BLE.BleUtil;
import com.example.ali.bleapp.BLE.DefinedEnums;

import java.util.Timer;
import java.util.TimerTask;

public class AdvancedActivity extends Activity {
    TextView actionBarTitleView;
    TextView headerTitleView;
    /**
     * These views are static so the static update methods can reach them from BLE callbacks. Each
     * update method checks for null in case it runs before onCreate or after onDestroy.
     */
    static TextView readCaliText;
    static TextView readCaliText2;
    static TextView debugLevelText;
    /**
     * Static and shared by every instance of the screen, so startTimerForCali in a newer screen
     * cancels a poll left running by an older one.
     */
    private static Timer readCaliTimer;

    /**
     * Period in milliseconds for both the calibration poll and the connection check.
     */
    private static final long CALI_REQUEST_TIME_INTERVAL = 2000;
    /**
     * Copied from DeviceDetailsActivity in onCreate and static so the static poll and update
     * methods can send through it; those methods therefore need an onCreate to have run first.
     */
    private static BleUtil bleUtil;

    private Typeface customFontRegular, customFontSemiBold;
    private Timer connectCheckTimer;

    final static int c0_coeff_from_25C[] = {346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,346,364,382,399,417,434,452,469,487,504,522,543,564,584,605,626,647,667,688,709,730,708,686,665,643,621,600,578,556,535,513,491,470,448,427,405,383,362,340,318,297,311,325,339,353,367,381,395,409,423,437,444,450,457,463,470,476,483,490,496,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503,503};
    final static int c1_coeff_from_25C[] = {435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,435,448,461,474,487,500,513,527,540,553,566,580,595,610,624,639,654,668,683,698,712,698,683,669,654,640,626,611,597,582,568,553,539,524,510,495,481,466,452,437,423,431,439,447,455,463,471,479,488,496,504,508,512,516,521,525,529,533,537,542,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546,546};
    protected static boolean isAppPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);

        View customActionBarView;
        TextView nameText;

        customActionBarView = ((LayoutInflater) getActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_action_bar, null);

        customFontRegular = Typeface
                .createFromAsset(getAssets(), "font/Lato_Regular.ttf");
        customFontSemiBold = Typeface
                .createFromAsset(getAssets(), "font/Lato_Semibold.ttf");
        actionBarTitleView = (TextView) customActionBarView
                .findViewById(R.id.title);
        nameText = (TextView) customActionBarView
                .findViewById(R.id.name);

        nameText.setTypeface(customFontRegular);
        // The label beside the back arrow reads Devices, and the title shows the device name held
        // by DeviceDetailsActivity.
        nameText.setText("Devices");
        nameText.setTextColor(getResources().getColor(R.color.white_color));

        actionBarTitleView.setTypeface(customFontSemiBold);
        actionBarTitleView.setText(DeviceDetailsActivity.connectedDeviceName);
        actionBarTitleView.setTextColor(getResources().getColor(R.color.white_color));

        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(customActionBarView);
        getActionBar().setDisplayShowCustomEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.arrow_left);
        upArrow.setAlpha(255);

        getActionBar().setHomeAsUpIndicator(upArrow);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        readCaliText = (TextView) findViewById(R.id.readCaliData);
        readCaliText2 = (TextView) findViewById(R.id.readCaliData2);
        debugLevelText = (TextView) findViewById(R.id.debugLevel);

        bleUtil = DeviceDetailsActivity.bleUtil;
        System.out.println("AdvancedActivity onCreate bleUtil:"+bleUtil);

        isAppPaused = false;
        startConnectionCheckTimer();

        // Asks for the current print debug level on entry. The opcode byte is the enum constant's
        // ordinal, so reordering DefinedEnums.OpCodes changes what every command in this class
        // sends.
        int[] commandArray = {DefinedEnums.OpCodes.I2C_OP_PRINTDEBUGLEVEL_GET.ordinal()};
        byte[] command = bleUtil.convertIntToByteArray(commandArray);
        // Commands always go to the last service in availableServices; an empty list makes the
        // index -1 and the lookup throws.
        bleUtil.getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() -1), command);
    }

    /**
     * Replaces connectCheckTimer without cancelling the old one; it is only called from onCreate
     * and from onResume after onPause has cancelled the previous timer.
     */
    public void startConnectionCheckTimer(){
        connectCheckTimer = new Timer();
        // Polls the connection flag every 2000 ms, reusing the calibration interval. It starts
        // immediately, so a disconnect already present on entry leaves the screen within one run.
        // The check runs on the main thread, which leaving the screen needs.
        connectCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        leaveIfDisconnected();
                    }
                });
            }
        }, 0, CALI_REQUEST_TIME_INTERVAL);
    }

    /**
     * Runs onClickReadCaliData2 at once and then every 2000 ms on the Timer's background thread. A
     * new Timer is created each time because a cancelled Timer cannot be scheduled again, and the
     * previous one is cancelled so only one poll runs.
     */
    public static void startTimerForCali(){
        if (readCaliTimer != null)
            readCaliTimer.cancel();
        readCaliTimer = new  Timer();
        readCaliTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onClickReadCaliData2();
            }
        },0,CALI_REQUEST_TIME_INTERVAL);
    }

    /**
     * Going back through the Devices label runs onBackPressed, so it sends the same status request
     * on the way out as the hardware back button.
     */
    public void onClickDevicesView(View view) {
        onBackPressed();
    }

    public void showAlert()
    {
        final AlertDialog.Builder alert=new AlertDialog.Builder(this);
        alert.setTitle("Set Print Debug Level");
        alert.setMessage("Please enter desired level");
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                System.out.println("Main activity showDisconnectAlertDialog disconnect:"+bleUtil.isConnected());
            }
        });

        final AlertDialog alertDialog = alert.create();
        // The dialog is shown before getButton and findViewById because its buttons and views are
        // created by show().
        alertDialog.show();

        final Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(getResources().getColor(R.color.light_blue_color));
        final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(getResources().getColor(R.color.light_blue_color));

        // The title view is looked up by its framework resource name; getIdentifier returns 0 when
        // no such id exists, and the title styling is then skipped.
        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
        if (titleId > 0) {
            TextView dialogTitle = (TextView) alertDialog.findViewById(titleId);
            if (dialogTitle != null) {
                dialogTitle.setTextColor(getResources().getColor(R.color.light_blue_color));
                dialogTitle.setGravity(4);
            }
        }

        TextView dialogMessage = (TextView) alertDialog.findViewById(android.R.id.message);
        dialogMessage.setTypeface(customFontRegular);
        dialogMessage.setTextColor(getResources().getColor(R.color.black_color));
    }

    /**
     * Sends DEVICE_CONTROL_SET with the start-calibration type as its argument. Nothing here
     * restarts the poll afterwards.
     */
    public void onClickStartCalibration(View view) {
        System.out.println("AdvancedActivity onClickStartCalibration entered");
        // Cancel ends further runs and purge drops the cancelled task from the timer's queue; the
        // Timer object is not reused, since startTimerForCali always builds a new one.
        if (readCaliTimer != null) {
            readCaliTimer.cancel();
            readCaliTimer.purge();
        }

        int[] commandArray = {DefinedEnums.OpCodes.I2C_OP_DEVICE_CONTROL_SET.ordinal(), DefinedEnums.DeviceControlTypes.I2C_START_CALIBRATION};
        byte[] command = bleUtil.convertIntToByteArray(commandArray);
        bleUtil.getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() -1), command);
    }

    /**
     * Same two-value command as onClickStartCalibration, carrying the forced calibration type
     * instead.
     */
    public void onClickForceCalibration(View view){
        System.out.println("AdvancedActivity onClickForceCalibration entered");

        if (readCaliTimer != null) {
            readCaliTimer.cancel();
            readCaliTimer.purge();
        }

        int[] commandArray = {DefinedEnums.OpCodes.I2C_OP_DEVICE_CONTROL_SET.ordinal(), DefinedEnums.DeviceControlTypes.I2C_FORCE_START_CALIBRATION};
        byte[] command = bleUtil.convertIntToByteArray(commandArray);
        bleUtil.getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() -1), command);
    }

    /**
     * Same two-value command as onClickStartCalibration, carrying the current-calibration type.
     */
    public void onClickCurrentCalibration(View view){
        System.out.println("AdvancedActivity onClickCurrentCalibration entered");

        if (readCaliTimer != null) {
            readCaliTimer.cancel();
            readCaliTimer.purge();
        }

        int[] commandArray = {DefinedEnums.OpCodes.I2C_OP_DEVICE_CONTROL_SET.ordinal(), DefinedEnums.DeviceControlTypes.I2C_CALIBRATE_CURRENT};
        byte[] command = bleUtil.convertIntToByteArray(commandArray);
        bleUtil.getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() -1), command);
    }

    public void onClickPrintDebugLevel(View view){
        System.out.println("AdvancedActivity onClickPrintDebugLevel entered");

        if (readCaliTimer != null) {
            readCaliTimer.cancel();
            readCaliTimer.purge();
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText debugEditText = new EditText(this);

        alert.setTitle("Set Print Debug Level");
        alert.setMessage("Please enter desired level");
        debugEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The hint shows the level last stored in DeviceDetailsActivity.printDebugLevel; an
        // untouched field still submits empty text, which parses as -1 and is rejected.
        debugEditText.setHint(String.valueOf(DeviceDetailsActivity.printDebugLevel));
        alert.setView(debugEditText);

        alert.setPositiveButton("Write", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String userEnteredLevel = debugEditText.getText().toString();
                System.out.println("onClickPrintDebugLevel userEnteredLevel:"+userEnteredLevel);

                int level;
                try {
                    level = Integer.parseInt(userEnteredLevel);
                } catch (NumberFormatException e) {
                    // Empty or out-of-range text counts as an invalid level
                    level = -1;
                }

                // Only 0 to 255 are sent, the range of one unsigned byte: "7" sends {opcode, 7},
                // while "300" or "" only logs a message. The poll is not restarted on either path
                // here, unlike Cancel.
                if(level>=0 && level<=255) {
                    int[] commandArray = {DefinedEnums.OpCodes.I2C_OP_PRINTDEBUGLEVEL_SET.ordinal(), level};
                    byte[] command = bleUtil.convertIntToByteArray(commandArray);
                    bleUtil.getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), command);

                    if (debugLevelText != null) {
                        debugLevelText.setText("");
                        // Shows the text as typed, so "007" is displayed as 007 while the value 7
                        // is sent.
                        debugLevelText.setText("Print Debug Level: " + userEnteredLevel);
                    }
                }else {
                    System.out.println("Invalid print debug level input");
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
                // Restarts the poll that onClickPrintDebugLevel stopped before opening the dialog.
                startTimerForCali();
            }
        });

        alert.show();
    }

    public void onClickReadCaliData(View view) {
        System.out.println("AdvancedActivity onClickReadCaliData entered");
        if (readCaliTimer != null) {
            readCaliTimer.cancel();
            readCaliTimer.purge();
        }

        // Requests DATA2; updateUIReadCaliData later displays DeviceDetailsActivity.data2 and
        // data3.
        int[] commandArray = {DefinedEnums.OpCodes.I2C_OP_DATA2_GET.ordinal()};
        byte[] command = bleUtil.convertIntToByteArray(commandArray);
        bleUtil.getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() -1), command);
    }

    public static void onClickReadCaliData2() {
        System.out.println("AdvancedActivity onClickReadCaliData2 entered");

        int[] commandArray = {DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED2_GET.ordinal()};
        byte[] command = bleUtil.convertIntToByteArray(commandArray);
        bleUtil.getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() -1), command);
    }

    /**
     * Writes "Cal: a : b", so data2 12 and data3 34 give "Cal: 12 : 34", then restarts the poll;
     * both steps are skipped once the view has been released.
     */
    public static void updateUIReadCaliData(){
        System.out.println("AdvancedActivity updateUIReadCaliData entered");

        if(readCaliText != null) {

            readCaliText.setText("");
            readCaliText.setText("Cal: " + DeviceDetailsActivity.data2 + " : " + DeviceDetailsActivity.data3);

            startTimerForCali();
        }
    }

    /**
     * Builds one line from six shared fields: data0 1, data1 2, data4 3, data5 4 and temperature
     * 25 give "1 : 2 (3 : 4) [25C] " followed by detectedMediumLabel. Unlike the other two update
     * methods it does not restart the poll, which is already periodic.
     */
    public static void updateUIReadCaliData2(){
        System.out.println("AdvancedActivity updateUIReadCaliData2 entered");

        if(readCaliText2 != null) {
            String readData2Text = DeviceDetailsActivity.data0 + " : " + DeviceDetailsActivity.data1 + " (" + DeviceDetailsActivity.data4 + " : " + DeviceDetailsActivity.data5 + ") [" + DeviceDetailsActivity.temperatureToUseInCali + "C] " + DeviceDetailsActivity.detectedMediumLabel;

            readCaliText2.setText("");
            readCaliText2.setText(readData2Text);
        }
    }

    /**
     * Restarts the poll after showing the level; when the view has been released, neither step
     * happens.
     */
    public static void updateUIDebugLevel(final String printDebugLevel){
        System.out.println("AdvancedActivity updateUIDebugLevel entered");

        if(debugLevelText != null) {
            debugLevelText.setText("");
            debugLevelText.setText("Print Debug Level: "+printDebugLevel);

            startTimerForCali();
        }
    }

    /**
     * Reads the BleUtil connection flag directly; when it is false, onBackPressed closes the
     * screen and, seeing the same flag, sends no status request.
     */
    public void leaveIfDisconnected(){
        if(!bleUtil.isDeviceConnected){
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("AdvancedActivity onResume starts:");

        // Timers are restarted only after an onPause, because onPause cancelled them. On first
        // entry, onCreate starts the connection check and the debug-level reply starts the poll.
        // The flag is static, so onCreate clears it for each new screen.
        if(isAppPaused) {
            startTimerForCali();
            startConnectionCheckTimer();
            isAppPaused = false;
        }
    }

    @Override
    public void onBackPressed() {
        // The rest runs after super has started finishing the screen.
        super.onBackPressed();

        // When disconnected only the finish happens; the connection-check timer is left for
        // onPause and onDestroy to cancel.
        if(bleUtil.isDeviceConnected) {
            if (readCaliTimer != null) {
                readCaliTimer.cancel();
                readCaliTimer.purge();
            }

            System.out.println("onBackPressed starts");
            // EXTENDED3_GET when the device supports it, otherwise EXTENDED_GET. The same choice
            // is stored in statusReqCommand and selectedCommand, and isStatusSetRequestOn is
            // cleared, before the write starts, so the shared BleUtil state matches the request it
            // sends.
            int[] commands = {bleUtil.isExtended3GetSupported ? DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET.ordinal() : DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET.ordinal()};
            byte[] command = bleUtil.convertIntToByteArray(commands);
            bleUtil.statusReqCommand = bleUtil.isExtended3GetSupported ? DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET : DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET;
            bleUtil.selectedCommand = bleUtil.isExtended3GetSupported ? DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED3_GET : DefinedEnums.OpCodes.I2C_OP_STATUS_EXTENDED_GET;
            bleUtil.isStatusSetRequestOn = false;
            bleUtil.getCharacteristicsForService(DeviceDetailsActivity.availableServices.get(DeviceDetailsActivity.availableServices.size() - 1), command);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("AdvancedActivity onPause starts:");

        // Tells onResume that both timers were cancelled and must be rebuilt.
        isAppPaused = true;

        if (readCaliTimer != null) {
            readCaliTimer.cancel();
            readCaliTimer.purge();
        }

        if (connectCheckTimer != null) {
            connectCheckTimer.cancel();
            connectCheckTimer.purge();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("AdvancedActivity onDestroy starts:");

        // Cancelled again because the static update methods can start a new poll after onPause
        // whenever they run while the views still exist.
        if (readCaliTimer != null) {
            readCaliTimer.cancel();
            readCaliTimer.purge();
        }

        if (connectCheckTimer != null) {
            connectCheckTimer.cancel();
            connectCheckTimer.purge();
        }

        // The static views let go of this screen, unless a newer screen holds them already.
        if (readCaliText == findViewById(R.id.readCaliData)) {
            readCaliText = readCaliText2 = debugLevelText = null;
        }
    }
}
