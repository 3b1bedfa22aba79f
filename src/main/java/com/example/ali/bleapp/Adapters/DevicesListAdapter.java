package com.example.ali.bleapp.Adapters;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.ali.bleapp.BLE.DefinedEnums;
import com.example.ali.bleapp.R;

import java.util.ArrayList;

/**
 * The five lists are parallel and indexed by position. Every add, remove and clear must touch all
 * of them to keep them in step.
 */
public class DevicesListAdapter extends BaseAdapter {

    ArrayList<Integer> imagesList;
    ArrayList<String> deviceNameList;
    private ArrayList<BluetoothDevice> devicesList;
    private ArrayList<Integer> RSSIsList;
    private ArrayList<Integer> deviceModeList;
    private final Activity context;
    private LayoutInflater inflater;

    // Constructor to initialize and set up all fields of DevicesListAdapter class
    public DevicesListAdapter(Activity context) {
        this.context = context;
        devicesList = new ArrayList<BluetoothDevice>();
        deviceModeList = new ArrayList<Integer>();
        RSSIsList = new ArrayList<Integer>();
        imagesList = new ArrayList<Integer>();
        deviceNameList = new ArrayList<String>();
        inflater = context.getLayoutInflater();
    }

    /**
     * There is no duplicate check here; use isDevicePresent first to avoid listing one device
     * twice. imageId is a drawable resource id passed to setImageResource.
     */
    public void addDevice(BluetoothDevice device, int rssi, int deviceMode, int imageId, String deviceName) {

        devicesList.add(device);
        RSSIsList.add(rssi);
        deviceModeList.add(deviceMode);
        imagesList.add(imageId);
        deviceNameList.add(deviceName);
        System.out.println("devicesList size:" + devicesList.size());
    }

    /**
     * Method to check if current device is already present in devicesList
     *
     * @param currentDevice
     * @return boolean
     */
    public boolean isDevicePresent(BluetoothDevice currentDevice) {

        // BluetoothDevice equality compares hardware addresses, so a new object for the same
        // device is found.
        return devicesList.contains(currentDevice);
    }

    /**
     * Method to remove device from current Adapter
     *
     * @param currentDevice
     */

    public void removeDevice(BluetoothDevice currentDevice) {
        System.out.println("removeDevice devicesList size:" + devicesList.size());
        System.out.println("removeDevice devicesList :" + devicesList);
        if (devicesList.size() > 0) {
            int currentIndex = getCurrIndex(currentDevice);

            if (currentIndex >= 0) {
                // These are int indexes, so ArrayList.remove(int) removes by position. For the
                // Integer lists this matters: remove(Object) would look for a matching value
                // instead.
                devicesList.remove(currentIndex);
                RSSIsList.remove(currentIndex);
                imagesList.remove(currentIndex);
                deviceNameList.remove(currentIndex);
                deviceModeList.remove(currentIndex);
                System.out.println("removeDevice devicesList size:" + devicesList.size());
                System.out.println("removeDevice devicesList :" + devicesList);
            }
        }
    }


    /**
     * Changes the image of the entry at index 0, the earliest one still in the list. Nothing
     * happens when the list is empty.
     */
    public void updateDevicePresentImage(int imageId) {

        // get the device which has been added first
        int firstDeviceIndex = getIndexOfFirstDeviceAdded();

        if (firstDeviceIndex >= 0) {
            imagesList.set(firstDeviceIndex, imageId);
        }
    }

    public void updateDeviceImage(BluetoothDevice currentDevice, int imageId) {

        // get index of device whose image needs to be updated
        int currentIndex = getCurrIndex(currentDevice);

        if (currentIndex >= 0) {
            imagesList.set(currentIndex, imageId);
        }
    }


    public void updateDeviceName(BluetoothDevice currentDevice, String updatedName) {

        // get index of device whose name needs to be updated
        int currentIndex = getCurrIndex(currentDevice);

        if (currentIndex >= 0) {
            deviceNameList.set(currentIndex, updatedName);
        }
    }

    public void updateDeviceMode(BluetoothDevice currentDevice, int updatedDeviceMode) {

        // get index of device whose mode needs to be updated
        int currentIndex = getCurrIndex(currentDevice);

        if (currentIndex >= 0) {
            deviceModeList.set(currentIndex, updatedDeviceMode);
        }
    }


    public int getCurrIndex(BluetoothDevice currentDevice) {
        return devicesList.indexOf(currentDevice);
    }

    /**
     * When the list is not empty this is always 0, since indexOf finds element 0 at index 0. It
     * returns -1 when empty.
     */
    public int getIndexOfFirstDeviceAdded() {
        // no device added yet
        if (devicesList.isEmpty()) {
            return -1;
        }
        BluetoothDevice firstAddedDevice = devicesList.get(0);
        return getCurrIndex(firstAddedDevice);
    }

    /**
     * These getters throw IndexOutOfBoundsException for a position outside 0..getCount()-1.
     */
    public BluetoothDevice getDevice(int position) {
        return devicesList.get(position);
    }

    /**
     * Function to get device name of a device at a given index from List
     *
     * @param index int
     * @return String
     */
    public String getDeviceName(int index) {

        return deviceNameList.get(index);
    }

    /**
     * Function to get device mode at a given index from List
     *
     * @param index int
     * @return int
     */
    public int getDeviceMode(int index) {

        return deviceModeList.get(index);
    }

    /**
     * Function to get device image at a given index from List
     *
     * @param index int
     * @return int
     */
    public int getDeviceImage(int index) {

        return imagesList.get(index);
    }

    public int getRssi(int position) {
        return RSSIsList.get(position);
    }

    /**
     * This does not notify the view; call notifyDataSetChanged afterwards to refresh the list.
     */
    public void clearList() {
        // clear all lists
        devicesList.clear();
        RSSIsList.clear();
        deviceModeList.clear();
        imagesList.clear();
        deviceNameList.clear();
    }

    @Override
    public int getCount() {
        return devicesList.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Modes outside 6..15 match no case and keep this empty label. That also overwrites any
        // text left on a recycled row.
        String deviceType = "";
        FieldReferences fields;
        if (view == null) {
            view = inflater.inflate(R.layout.devices_list_row, null);
            fields = new FieldReferences();
            fields.sensorType = (TextView) view.findViewById(R.id.sensorType);
            fields.deviceName = (TextView) view.findViewById(R.id.deviceName);
            fields.img = (ImageView) view.findViewById(R.id.device_img);
            view.setTag(fields);

        } else {
            fields = (FieldReferences) view.getTag();
        }

        Typeface customFontRegular = Typeface.createFromAsset(context.getAssets(), "font/Lato_Regular.ttf");
        Typeface customFontSemiBold = Typeface.createFromAsset(context.getAssets(), "font/Lato_Semibold.ttf");

        BluetoothDevice device = devicesList.get(position);
        int deviceMode = deviceModeList.get(position);

        // set device type based on mode
        switch (deviceMode) {

            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE0:
                deviceType = context.getResources().getString(R.string.menu1);
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE1:
                deviceType = context.getResources().getString(R.string.menu2);
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE2:
                deviceType = context.getResources().getString(R.string.menu3);
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE3:
                deviceType = context.getResources().getString(R.string.menu4);
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE4:
                deviceType = context.getResources().getString(R.string.oil_mode1);
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE5:
                deviceType = context.getResources().getString(R.string.oil_mode2);
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE6:
                deviceType = context.getResources().getString(R.string.oil_mode3);
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE7:
                deviceType = context.getResources().getString(R.string.oil_mode4);
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE8:
                deviceType = context.getResources().getString(R.string.oil_mode5);
                break;
            case DefinedEnums.ModeTypes.REMOTE_TYPE_SMART_OIL_MODE9:
                deviceType = context.getResources().getString(R.string.oil_mode6);
                break;

        }

        int imageId = imagesList.get(position);
        String deviceName = deviceNameList.get(position);
        // if device name is null or blank display a generic name
        if (deviceName == null || deviceName.length() <= 0) {
            deviceName = "Unknown Device";
        }

        fields.deviceName.setTypeface(customFontSemiBold);
        fields.deviceName.setText(deviceName);


        fields.sensorType.setTypeface(customFontRegular);
        fields.sensorType.setText(deviceType);


        fields.img.setImageResource(imageId);

        return view;
    }


    private class FieldReferences {

        TextView sensorType;
        TextView deviceName;
        ImageView img;

    }


}
