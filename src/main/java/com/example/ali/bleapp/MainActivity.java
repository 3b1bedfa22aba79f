/*
 * Lists nearby advertising BLE sensors and lets the user open one in DeviceDetailsActivity.
 * BleUtil does the scanning and reports each result through uiDeviceFound to handleFoundDevice.
 * That method finds a fixed marker in the advertisement, parses the mode, name and connectable
 * bytes after it, and adds or refreshes a row in DevicesListAdapter. A Button in the action bar
 * switches between a + that starts a scan and a Cancel that stops it, and scanHandler stops each
 * scan after a fixed delay. onCreate must run initViews, setupBLE and startScanningDevices in that
 * order, and onResume applies rename, mode or removal extras for a device when an intent carries
 * them.
 */
package com.example.ali.bleapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ActionMenuView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.example.ali.bleapp.Adapters.DevicesListAdapter;
import com.example.ali.bleapp.BLE.BleUtil;
import com.example.ali.bleapp.BLE.BleUtilCallbacks;
import com.example.ali.bleapp.BLE.DefinedEnums;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {
    private ListView deviceListView;

    /**
     * Devices the user has opened from the list since the last startScanningDevices; a device in
     * here is drawn with its connectable image even when its advertisement flags it as not
     * connectable.
     */
    private ArrayList<BluetoothDevice> connectedDevicesList;

    /**
     * Starts at -1 and grows by one for each device newly added in handleFoundDevice, so after the
     * first added device it is 0; being static, it is shared by all instances and a rescan does
     * not reset it.
     */
    public static int deviceCount = -1;

    /**
     * The menu built in onCreateOptionsMenu; it stays null until that has run, which createMenu
     * and onResume test for.
     */
    Menu scanMenu;

    /**
     * True while a scan started here counts as running; onCreateOptionsMenu uses it to choose
     * Cancel mode over the + button, and the list click stops scanning only when it is set.
     */
    private boolean scanFlag = false;

    /**
     * Replaced with a new, empty adapter on each startScanningDevices, which is what clears the
     * list on a rescan.
     */
    private DevicesListAdapter devicesListAdapter = null;

    private BleUtil bleUtil = null;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public final int MY_PERMISSIONS_REQUEST_LOCATION = 1;

    Typeface customFontRegular, customFontSemiBold;

    ProgressBar progressBar;
    View customActionBarView;
    AlertDialog alertDialog;

    // shared preferences
    SharedPreferences sharedPref;
    // end shared preferences

    HashMap<BluetoothDevice, Handler> devicesTimer = new HashMap<BluetoothDevice, Handler>();

    private boolean isTimerFinished = false;

    /**
     * Mirrors the stored preference read in onResume; the dialog's negative button sets it false
     * and saves it.
     */
    private boolean showInfoAlertDialog = true;
    /**
     * Set once the info dialog has been shown, so a later onResume closes the earlier dialog
     * before showing a new one.
     */
    private boolean isInfoAlertOn = false;
    /**
     * Holds the pending auto-stop of a scan; every stop path clears all its callbacks so no stale
     * stop fires later.
     */
    final Handler scanHandler = new Handler();
    /**
     * Action view of the scanning_start item, switched to the small + look by
     * createScanViewWithListener and to the Cancel look by scanDevicesTimer.
     */
    Button menuActionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the views inflated
        // afterwards use it.
        setTheme(R.style.AppBaseTheme);
        super.onCreate(savedInstanceState);

        System.out.println("Main activity onCreate started");
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_devices_list);
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {

                // The dialog is requested only when none of the three permissions is held yet. The
                // request is asynchronous, so the code below keeps going, and
                // onRequestPermissionsResult restarts the scan once fine location is granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }

        }

        // The order matters: startScanningDevices uses customFontRegular from initViews and
        // bleUtil from setupBLE, and createMenu needs the customActionBarView that initViews
        // inflates.
        initViews();
        setupBLE();
        // Without BLE hardware setupBLE has finished the activity, so nothing more is started.
        if (isFinishing()) {
            return;
        }
        startScanningDevices();
        createMenu();
    }

    protected void initViews() {
        // Inflating with the action bar's themed context gives the custom bar the action bar's
        // styling rather than the activity's.
        LayoutInflater inflater = (LayoutInflater) getActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        customActionBarView = inflater.inflate(R.layout.custom_action_bar, null);

        customFontRegular = Typeface.createFromAsset(getAssets(), "font/Lato_Regular.ttf");
        customFontSemiBold = Typeface.createFromAsset(getAssets(), "font/Lato_Semibold.ttf");

        TextView titleText = (TextView) customActionBarView.findViewById(R.id.title);
        TextView nameText = (TextView) customActionBarView.findViewById(R.id.name);
        TextView advancedText = (TextView) customActionBarView.findViewById(R.id.advancedOption);
        TextView editName = (TextView) customActionBarView.findViewById(R.id.editName);
        nameText.setTypeface(customFontRegular);
        // Only the title carries text on this screen; the name and advanced fields are blanked and
        // the edit control hidden.
        nameText.setText("");
        nameText.setTextColor(getResources().getColor(R.color.white_color));

        advancedText.setTypeface(customFontRegular);
        advancedText.setText("");
        advancedText.setTextColor(getResources().getColor(R.color.white_color));

        titleText.setTypeface(customFontSemiBold);
        titleText.setText("Devices");
        titleText.setTextColor(getResources().getColor(R.color.white_color));
        editName.setVisibility(View.INVISIBLE);
        // These flags drop the home icon and the default title so that only the custom view shows.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(customActionBarView);

        // scanDevicesTimer shows this bar while a scan runs, and every stop path hides it again.
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
    }

    protected void createMenu() {
        final RelativeLayout layout = (RelativeLayout) customActionBarView.findViewById(R.id.action_bar_layout);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        // Sizes are known only after layout, so the centering waits for the first global layout
        // pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the centering runs once and
                // later relayouts do not reapply it.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = layout.getMeasuredWidth();
                int height = layout.getMeasuredHeight();

                // Center the title inside the custom action bar
                TextView titleText = (TextView) customActionBarView.findViewById(R.id.title);
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                // The margins put the title in the middle. With a bar 1080 by 168 pixels and a
                // title 200 by 60, the left margin is (1080-200)/2 = 440 and the top margin is
                // (168-60)/2 = 54.
                relativeParams.setMargins((width - titleText.getMeasuredWidth()) / 2, (height - titleText.getMeasuredHeight()) / 2, 0, 0);
                titleText.setLayoutParams(relativeParams);


                System.out.println("Layout is drawn" + width + ":" + height);
                System.out.println("Layout is drawn" + titleText.getMeasuredWidth() + ":" + titleText.getMeasuredHeight());
                // If the menu has not been built by the time layout is done, invalidateOptionsMenu
                // makes the framework call onCreateOptionsMenu again.
                if (scanMenu == null) {
                    System.out.println("Layout is drawn call invalidateOptionsMenu");
                    invalidateOptionsMenu();
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scanning, menu);
        // Kept so that the timer and click handlers can toggle the scanning_start item later.
        scanMenu = menu;
        MenuItem scanItem = menu.findItem(R.id.scanning_start);
        menuActionView = (Button) scanItem.getActionView();

        // The button starts hidden and is shown below only in the branches that use it.
        if (menuActionView != null)
            menuActionView.setVisibility(View.INVISIBLE);
        System.out.println("Main activity onCreateOptionsMenu starts:" + scanFlag + " menuActionView:" + menuActionView);

        // A scan already running, such as the one onCreate starts, means the button must show
        // Cancel and the auto-stop must be armed.
        if (scanFlag) {
            System.out.println("Main activity onCreateOptionsMenu scanFlag true:");

            scanDevicesTimer(scanMenu);
        } else {
            progressBar.setVisibility(View.GONE);
            // With Bluetooth off the scan item is hidden entirely. After Bluetooth is enabled,
            // onActivityResult invalidates the menu so that this method runs again.
            if (bleUtil.isBtEnabled()) {
                System.out.println("Main activity onCreateOptionsMenu isBtEnabled true:");
                menuActionView.setVisibility(View.VISIBLE);
                menu.findItem(R.id.scanning_start).setVisible(true);
            } else {
                menu.findItem(R.id.scanning_start).setVisible(false);

            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("Main activity onResume starts:" + menuActionView);
        // onPause has already stopped any scan, so on return the menu goes back to the + state.
        if (scanMenu != null) {
            System.out.println("Main activity onResume setVisible true:");
            scanMenu.findItem(R.id.scanning_start).setVisible(true);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            if (menuActionView != null) {
                System.out.println("Main activity onResume menuActionView Not true:" + menuActionView.getText());
                createScanViewWithListener();
            }
        }

        System.out.println("Main activity onResume devicesListAdapter has devices:");
        // getIntent returns the latest intent because onNewIntent stores each new one with
        // setIntent.
        Intent intent = getIntent();
        if (intent.getExtras() != null) {

            BluetoothDevice connectedDevice = intent.getExtras().getParcelable(DefinedEnums.CommonTypes.CONNECTED_DEVICE);
            if (connectedDevice != null) {

                System.out.println("Main activity onResume devicesListAdapter connectedDevice:" + connectedDevice);

                System.out.println("Main activity onResume connectedDevice:" + connectedDevice.getName());
                System.out.println("Main activity onResume " + connectedDevice.getAddress());
                String updatedDeviceName = intent.getExtras().getString(DefinedEnums.CommonTypes.CONNECTED_DEVICE_NAME);
                // Integer.MIN_VALUE stands for a missing mode extra, so the row's mode is
                // overwritten only when a mode was sent.
                int updatedDeviceMode = intent.getIntExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE_MODE, Integer.MIN_VALUE);
                // The image is set to its connectable form before the name is checked, so it
                // changes even when the name extra is absent.
                devicesListAdapter.updateDeviceImage(connectedDevice, getDeviceImage(updatedDeviceMode, true));
                System.out.println("Main activity onResume updatedDeviceMode:" + updatedDeviceMode);
                if (updatedDeviceName != null) {
                    System.out.println("Main activity onResume Device:" + updatedDeviceName);
                    // "Clear Device" acts as a signal rather than a name: the row is removed and
                    // the device is dropped from connectedDevicesList.
                    if (updatedDeviceName.equals("Clear Device")) {
                        System.out.println("Main activity onResume Clear Device:");
                        devicesListAdapter.removeDevice(connectedDevice);
                        connectedDevicesList.remove(connectedDevice);
                    } else {
                        devicesListAdapter.updateDeviceName(connectedDevice, updatedDeviceName);
                        if (updatedDeviceMode != Integer.MIN_VALUE)
                            devicesListAdapter.updateDeviceMode(connectedDevice, updatedDeviceMode);
                    }
                }

            }

        }
        // devicesListAdapter stays null until startScanningDevices has run with Bluetooth on,
        // hence the check.
        if (devicesListAdapter != null) {
            devicesListAdapter.notifyDataSetChanged();
        }

        // shared preferences
        sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The preference defaults to true, so the dialog appears on every resume until the user
        // picks the negative button.
        showInfoAlertDialog = sharedPref.getBoolean(getString(R.string.show_info_bool), true);
        if (showInfoAlertDialog) {
            // Closes a dialog left from an earlier resume so that dialogs do not pile up.
            if (isInfoAlertOn) {
                alertDialog.cancel();
                alertDialog.dismiss();
            }
            showInfoAlertDialog();
        }
        // end shared preferences
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets the following onResume read its extras instead of those of
        // the intent that created the activity.
        setIntent(intent);
    }

    protected void onPause() {
        super.onPause();
        System.out.println("Main activity onPause starts:");
        // The scan is stopped, scanFlag cleared and the scan item hidden only when Bluetooth is
        // on.
        if (bleUtil.isBtEnabled()) {
            // Clearing scanFlag makes a later menu rebuild show the + instead of Cancel.
            scanFlag = false;


            bleUtil.stopScanning();
            devicesListAdapter.notifyDataSetChanged();

            if (scanMenu != null) {
                System.out.println("Main activity onPause scanMenu setVisible false:");
                scanMenu.findItem(R.id.scanning_start).setVisible(false);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }

        }
    }

    public void onStop() {
        super.onStop();
        System.out.println("Main activity onStop starts:");
    }

    public void onDestroy(){
        super.onDestroy();
        System.out.println("Main activity onDestroy starts:");
    }

    protected void setupBLE()
    {
        System.out.println("ble util started");
        // The Null callbacks base lets just uiDeviceFound be overridden; each result is forwarded
        // to handleFoundDevice, which moves the work onto the UI thread.
        bleUtil = new BleUtil(this, new BleUtilCallbacks.Null() {
            @Override
            public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
                handleFoundDevice(device, rssi, record);
            }
        });
        if (bleUtil != null)
            System.out.println("ble util started" + bleUtil);
        // Without BLE hardware, bleMissing finishes the activity, and onCreate checks isFinishing
        // right after this call.
        if( !bleUtil.checkBleHardwareAvailable() )
        {
            bleMissing();
        }
    }


    /**
     * Reached from onActivityResult when the user declines to enable Bluetooth.
     */
    private void btDisabled()
    {
        Toast.makeText(this, "Oops! Application requires bluetooth to continue. Terminating the app...", Toast.LENGTH_LONG).show();
        //calling finish because ble is mandatory
        finish();
    }

    private void bleMissing()
    {
        Toast.makeText(this, "Required BLE Hardware is not available!", Toast.LENGTH_LONG).show();
        finish();
    }

    public void onClickDevicesView(View view) {

    }

    public void onClickAdvancedOption(View view) {

    }

    public void onClickEditName(View view) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A scan started before location was granted finds nothing, so it starts again once it is.
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION && bleUtil.isBtEnabled() &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Stopping first keeps two scans from overlapping. startScanningDevices also builds a
            // new adapter, so the rows found so far are dropped.
            bleUtil.stopScanning();
            startScanningDevices();
        }
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Result of the request to enable Bluetooth
        if (requestCode == DefinedEnums.CommonTypes.BT_REQUEST_ENABLE)
        {
            // User chose not to enable Bluetooth.
            if (resultCode == RESULT_CANCELED)
            {
                btDisabled();
                return;
            }
            // user did accept request to enable bluetooth
            else if (resultCode == RESULT_OK)
            {
                System.out.println("onActivityResult RESULT_OK:");
                // startScanningDevices sets scanFlag, so the menu is rebuilt in Cancel mode with
                // the auto-stop armed.
                startScanningDevices();
                invalidateOptionsMenu();
            }

        }
        // Only logs the shared device count.
        if (requestCode == DefinedEnums.CommonTypes.REQUEST_DEVICE_DISCONNECTED){
            System.out.println("onActivityResult Grey out deviceCount:"+deviceCount);
        }
    }

    public void requestBluetoothDialog() {
        final Intent enableBtIntent =
                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back to onActivityResult with BT_REQUEST_ENABLE as its request
        // code.
        startActivityForResult(enableBtIntent, DefinedEnums.CommonTypes.BT_REQUEST_ENABLE);
    }

    /**
     * If Bluetooth is off, this only asks to enable it, and the answer arrives in onActivityResult
     * with request code BT_REQUEST_ENABLE. Otherwise it builds a fresh adapter and an empty connectedDevicesList,
     * dropping earlier entries, then starts scanning.
     */
    public void startScanningDevices() {
        // Same check as in onCreate. The permission dialog is requested only when none of the
        // three permissions is held, and the scan below goes ahead without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }

        }
        if (bleUtil != null) {
            System.out.println("Main activity startScanningDevices starts:");
            if (!bleUtil.isBtEnabled()) {
                requestBluetoothDialog();

            } else {
                System.out.println("Main activity startScanningDevices bleUtil starts:");
                bleUtil.initialize();
                deviceListView = (ListView) findViewById(R.id.devicesListView);
                System.out.println("Main activity startScanningDevices devicesListAdapter null:");
                devicesListAdapter = new DevicesListAdapter(this);
                deviceListView.setAdapter(devicesListAdapter);
                // listClickListener reads rows from devicesListAdapter, so taps resolve against
                // the adapter created by the latest rescan.
                deviceListView.setOnItemClickListener(listClickListener);
                TextView emptyText = (TextView) findViewById(android.R.id.empty);
                emptyText
                        .setText("There are currently no Blue Guard devices in range. Click the + to initiate a rescan.");
                emptyText.setTypeface(customFontRegular);
                deviceListView.setEmptyView(emptyText);
                scanFlag = true;
                connectedDevicesList = new ArrayList<BluetoothDevice>();
                bleUtil.startScanning();
            }
        }
    }

    /**
     * Switches the action button to the + look, a 15 by 15 dp square. applyDimension turns dp into
     * pixels, so at density 3.0 it is 45 by 45 pixels, while the 20-pixel side margins are raw
     * pixels. menuActionView must be non-null, which callers check.
     */
    public void createScanViewWithListener() {
        System.out.println("Main activity createScanViewWithListener:"+menuActionView.getText());
        menuActionView.setVisibility(View.VISIBLE);
        menuActionView.setText("");
        menuActionView.setBackgroundResource(R.drawable.plus_button);
        int height = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        int width =  (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        ActionMenuView.LayoutParams buttonParams = new ActionMenuView.LayoutParams(width, height);
        buttonParams.setMargins(20, 0, 20, 0);
        menuActionView.setLayoutParams(buttonParams);
        menuActionView.setGravity(Gravity.CENTER);
        // A tap starts a scan and at once switches the button to Cancel mode with a new auto-stop.
        menuActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("Main activity scanDevicesTimer onClick starts:");
                scanFlag = true;
                bleUtil.startScanning();
                scanDevicesTimer(scanMenu);
            }
        });

    }

    /**
     * Turns the action button into Cancel, shows the progress bar and arms the auto-stop; menu
     * must be the menu that holds scanning_start.
     */
    public void scanDevicesTimer(final Menu menu){
        System.out.println("Main activity scanDevicesTimer starts:");

        menuActionView.setVisibility(View.VISIBLE);
        menuActionView.setBackgroundResource(0);
        // 90 by 40 dp leaves room for the Cancel text; at density 2.0 that is 180 by 80 pixels.
        int height = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        int width =  (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
        ActionMenuView.LayoutParams buttonParams = new ActionMenuView.LayoutParams(width, height);
        buttonParams.setMargins(20, 0, 20, 0);
        menuActionView.setLayoutParams(buttonParams);
        menuActionView.setGravity(Gravity.CENTER);
        menuActionView.setTypeface(customFontRegular);
        menuActionView.setTextColor(getResources().getColor(R.color.white_color));
        menuActionView.setText("Cancel");
        menuActionView.setTextSize(19);
        System.out.println("Main activity scanDevicesTimer menuActionView text:"+menuActionView.getText());
        progressBar.setVisibility(View.VISIBLE);

        // Stop scanning automatically after 15 seconds
        scanHandler.postDelayed(new Runnable(){
            public void run() {
                System.out.println("Main activity scanDevicesTimer over:");
                bleUtil.stopScanning();
                menu.findItem(R.id.scanning_start).setVisible(true);
                if(menuActionView != null)
                    createScanViewWithListener();
                progressBar.setVisibility(View.GONE);
                // removeCallbacksAndMessages(null) clears every pending post on scanHandler,
                // including auto-stops armed by earlier taps, so none of them can cut a later scan
                // short.
                scanHandler.removeCallbacksAndMessages(null);
            }
        }, DefinedEnums.CommonTypes.DEVICE_SCAN_TIME_INTERVAL);

        // Cancel does the same steps as the timeout, so both leave the + state and an empty
        // scanHandler.
        menuActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("Main activity scanDevicesTimer Cancel clicked");
                bleUtil.stopScanning();
                menu.findItem(R.id.scanning_start).setVisible(true);
                if(menuActionView != null)
                    createScanViewWithListener();
                progressBar.setVisibility(View.GONE);
                scanHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * Opens the tapped device in DeviceDetailsActivity, unless its row shows the gray image for
     * its mode.
     */
    private  AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BluetoothDevice device = devicesListAdapter.getDevice(position);

            System.out.println("listClickListener device:"+device+"position:"+position);
            if(device != null)
            {
                // With Bluetooth off, the tap only asks to enable it, and the user has to tap
                // again afterwards.
                if( !bleUtil.isBtEnabled() )
                {
                    requestBluetoothDialog();
                }
                else{


                    System.out.println("listClickListener requestBluetoothDialog done:");

                    // A gray image marks a device that is not connectable
                    if(devicesListAdapter.getDeviceImage(position) == getDeviceImage(devicesListAdapter.getDeviceMode(position), false)){
                        Toast.makeText(getApplicationContext(), "Oops! Device is already connected to another device.", Toast.LENGTH_LONG).show();
                    }else{
                        final Intent intent = new Intent(getApplicationContext(), DeviceDetailsActivity.class);
                        // Each device is recorded once, so later scan results draw it with its
                        // connectable image.
                        if(connectedDevicesList.contains(device)){
                            System.out.println("listClickListener device already connected:");
                        }else{
                            connectedDevicesList.add(device);
                        }
                        // onResume reads extras under these same keys when an intent carrying a
                        // device arrives.
                        intent.putExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE_NAME, devicesListAdapter.getDeviceName(position));
                        intent.putExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE_ADDRESS, device.getAddress());
                        intent.putExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE, device);
                        intent.putExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE_RSSI, devicesListAdapter.getRssi(position));
                        intent.putExtra(DefinedEnums.CommonTypes.CONNECTED_DEVICE_MODE, devicesListAdapter.getDeviceMode(position));
                        System.out.println("listClickListener getDeviceMode:"+devicesListAdapter.getDeviceMode(position));
                        System.out.println("Main activity listClickListener connectedDevice:"+device.getName());
                        // Scanning and any pending auto-stop end before leaving, so no scan keeps
                        // running behind the details screen.
                        if(scanFlag)
                        {
                            scanFlag=false;
                            bleUtil.stopScanning();
                        }
                        if (scanHandler != null)
                        {
                            scanHandler.removeCallbacksAndMessages(null);
                        }
                        System.out.println("listClickListener startActivity DeviceDetailsActivity:"+device.getAddress());

                        startActivity(intent);




                    }
                }

            }

        }
    };

    /**
     * Turns space-separated hex pairs into one char per pair, using the pair's value as the char
     * code. The loop steps three characters per pair, so a 29-character input yields 10 chars.
     * Malformed pairs make parseInt throw NumberFormatException.
     */
    public String convertHexToString(String hex){

        StringBuilder  deviceNameStrBuilder = new StringBuilder();

        // input is space-separated hex pairs, e.g. "49 20 4C ..."
        for( int i=0; i<hex.length()-1; i+=3 ){

            //grab the hex in pairs
            System.out.println("convertHexToString Sub string: "+hex.substring(i, i + 2));
            int decimal = Integer.parseInt(hex.substring(i, i+2), 16);
            // Two hex digits parse to 0 through 255, so this branch is taken only for a zero byte,
            // which becomes a space.
            if(decimal <= 0){
                deviceNameStrBuilder.append(" ");
            }else
                deviceNameStrBuilder.append((char) decimal);


        }
        System.out.println("convertHexToString string: "+deviceNameStrBuilder.toString()+" Length:"+deviceNameStrBuilder.toString().length());
        return deviceNameStrBuilder.toString();
    }

    /**
     * Maps a mode to a drawable id: the blue image when isConnectable is true, the matching gray
     * one otherwise. MODE4, MODE5 and any unlisted mode all use the oil images. The list click
     * compares a row's image with the gray result to spot devices that cannot be connected, so
     * each mode's gray image must differ from its blue one.
     */
    public int getDeviceImage(int mode, boolean isConnectable){
        int imageId = R.drawable.device_oil_blue;
        // 0x06-0x08 BG-One
        // 0x09 Water
        // 0x0A-0x0B BG Oil
        // 0x0C BG-SW
        // 0x0D BG-SWA
        // 0x0E BG-SP
        // 0x0F BG-SWCL
        switch (mode) {
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE3:
                if(isConnectable){
                    imageId = R.drawable.device_water_blue;
                }else {
                    imageId = R.drawable.device_water_gray;
                }
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE6:
                if(isConnectable){
                    imageId = R.drawable.device_switch_blue;
                }else {
                    imageId = R.drawable.device_switch_gray;
                }
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE0:
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE1:
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE2:
                if(isConnectable){
                    imageId = R.drawable.device_one_blue;
                }else {
                    imageId = R.drawable.device_one_gray;
                }
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE9:
                if(isConnectable){
                    imageId = R.drawable.device_swcl_blue;
                }else {
                    imageId = R.drawable.device_swcl_gray;
                }
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE7:
                if(isConnectable){

                    imageId = R.drawable.device_swa_blue;
                }else {
                    imageId = R.drawable.device_swa_gray;
                }
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE8:
                if(isConnectable){
                    imageId = R.drawable.device_sp_blue;
                }else {
                    imageId = R.drawable.device_sp_gray;
                }
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE4:
                if(isConnectable){
                    imageId = R.drawable.device_oil_blue;
                }else {
                    imageId = R.drawable.device_oil_gray;
                }
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE5:
                if(isConnectable){
                    imageId = R.drawable.device_oil_blue;
                }else {
                    imageId = R.drawable.device_oil_gray;
                }
                break;
            default:
                if(isConnectable){
                    imageId = R.drawable.device_oil_blue;
                }else {
                    imageId = R.drawable.device_oil_gray;
                }
        }
        return imageId;
    }

    /**
     * Builds and shows the info dialog. Ok only closes it, while the negative button stores false
     * under show_info_bool so that onResume no longer shows it. The buttons and title are styled
     * after show because the dialog's views are available only once it is shown.
     */
    public void showInfoAlertDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Info");
        alert.setMessage("This page lists nearby BG Smart Sensors. Sensors will only be available for configuration 1 minute after power on. Click the + to rescan for devices.");
        alert.setCancelable(true);

        alert.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();


                    }
                });

        alert.setNegativeButton("Do not show this message again",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        System.out.println("Main activity showDisconnectAlertDialog disconnect:"+bleUtil.isConnected());

                        showInfoAlertDialog = false;

                        // commit writes the preference synchronously, and the field stays false
                        // for the rest of this run.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(getString(R.string.show_info_bool), showInfoAlertDialog);
                        editor.commit();

                    }
                });

        alertDialog = alert.create();
        alertDialog.show();
        isInfoAlertOn = true;

        Button negativeButton = alertDialog.getButton(
                DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(getResources().getColor(R.color.light_blue_color));
        Button positiveButton = alertDialog.getButton(
                DialogInterface.BUTTON_POSITIVE);

        positiveButton.setTextColor(getResources().getColor(R.color.light_blue_color));
        // The title view is looked up by the framework's id name, and the styling is skipped when
        // that id or view is not found.
        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
        if (titleId > 0) {
            TextView dialogTitle = (TextView) alertDialog.findViewById(titleId);
            if (dialogTitle != null) {
                dialogTitle.setTextColor(getResources().getColor(R.color.light_blue_color));
                dialogTitle.setGravity(4);
            }
        }
    }

    private void handleFoundDevice(final BluetoothDevice device,
                                   final int rssi, final byte[] scanRecord)
    {
        // Runs on the UI thread because the work below touches the adapter behind the list view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String customDeviceName = "";
                System.out.println("handleFoundDevice device:"+String.valueOf(device));
                // scan record as space-separated hex pairs
                final StringBuilder recordsDataString = new StringBuilder(scanRecord.length);
                for (byte byteChar : scanRecord) {
                    // %02X on a byte prints negative values in unsigned form, so each byte always
                    // takes two digits plus a space and the offsets below hold.
                    recordsDataString.append(String.format("%02X ", byteChar));
                }
                System.out.println("handleFoundDevice Records data in String:" + recordsDataString.toString());
                // Only advertisements that contain this marker sequence are treated as sensors;
                // all others are ignored.
                final int indexOfBGDevices = recordsDataString.indexOf("FF 47 48");
                System.out.println("handleFoundDevice indexOfBGDevices:" + indexOfBGDevices);
                if (indexOfBGDevices > 0) {
                    // Offsets count from the marker's first byte at three characters per byte. +12
                    // is byte 4 (the mode), +15 to +26 covers bytes 5 to 8 (serial), +27 to +56
                    // covers bytes 9 to 18 (the 10-byte name) and +57 to +59 is byte 19 (the
                    // connectable flag). A record too short for these offsets makes substring
                    // throw.
                    final int mode = (int)Long.parseLong(recordsDataString.substring(indexOfBGDevices+12, indexOfBGDevices+14), 16);
                    final int isDeviceConnectable = Integer.parseInt(recordsDataString.substring(indexOfBGDevices+57, indexOfBGDevices+59), 16);
                    System.out.println("Device isDevice Connect-able:" + isDeviceConnectable);
                    // For a device already listed, only the image is refreshed; the name, mode and
                    // RSSI from its first sighting are kept.
                    if(devicesListAdapter.isDevicePresent(device)){
                        System.out.println("Device isDevicePresent:");
                        // A flag of 1 or a device the user has already opened gets the blue image;
                        // any other case gets the gray one.
                        if(isDeviceConnectable == 1){
                            devicesListAdapter.updateDeviceImage(device, getDeviceImage(mode, true));
                        }else if(connectedDevicesList.contains(device)){
                            devicesListAdapter.updateDeviceImage(device, getDeviceImage(mode, true));
                          } else {
                            devicesListAdapter.updateDeviceImage(device, getDeviceImage(mode, false));
                              }
                        devicesListAdapter.notifyDataSetChanged();
                          } else {
                        System.out.println("handleFoundDevice addDevice:"+String.valueOf(device));
                        // The name prefix follows the mode, and a mode not listed here leaves the
                        // prefix empty.
                        switch (mode) {
                            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE3:
                                customDeviceName = "BG-HW_";
                                break;

                            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE6:
                                customDeviceName = "BG-SW_";
                                break;

                            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE0:
                            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE1:
                            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE2:
                                customDeviceName = "BG-One_";
                                break;

                            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE9:
                                customDeviceName = "BG-SWCL_";
                                break;
                            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE7:

                                customDeviceName = "BG-SWA_";
                                break;

                            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE8:
                                customDeviceName = "BG-SP_";
                                break;

                            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE4:
                                customDeviceName = "BG-Oil_";
                                break;

                            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE5:
                                customDeviceName = "BG-Oil_";
                                break;
                        }
                        // The serial number is parsed only for the log line below.
                        String serialNo = recordsDataString.substring(indexOfBGDevices+15, indexOfBGDevices + 26);
                        String customDeviceNameHexStr = recordsDataString.substring(indexOfBGDevices+27, indexOfBGDevices + 56);
                    	customDeviceName += convertHexToString(customDeviceNameHexStr);
                        System.out.println("handleFoundDevice mode: "+mode+" serialNo:"+serialNo+" customDeviceName:"+customDeviceName +" customDeviceNameHexStr:"+customDeviceNameHexStr+ " isDeviceConnectable:"+isDeviceConnectable);
                        // Same blue-or-gray rule as for a device already listed above.
                        if(isDeviceConnectable == 1){
                            devicesListAdapter.addDevice(device, rssi, mode, getDeviceImage(mode, true), customDeviceName);
                        }else if(connectedDevicesList.contains(device)){
                            devicesListAdapter.addDevice(device, rssi, mode, getDeviceImage(mode, true), customDeviceName);
                        }else{
                            devicesListAdapter.addDevice(device, rssi, mode, getDeviceImage(mode, false), customDeviceName);
                        }

                        devicesListAdapter.notifyDataSetChanged();
                        ++deviceCount;
                        System.out.println("handleFoundDevice deviceCount:" + deviceCount);


                    }

                }
            }
        });


    }}
