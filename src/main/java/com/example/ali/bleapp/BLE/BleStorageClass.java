/*
 * Translates GATT service and characteristic UUID strings into readable names using two fixed
 * lookup tables. A static initializer fills both tables once, when the class is first used.
 * Callers pass a UUID in string form to getServiceName or getCharacteristicName. Each method does
 * one exact-key HashMap lookup and returns a fixed placeholder name when the key is absent. The
 * shown code writes to the private tables only during class initialization, so afterwards they are
 * only read. Keys are compared as exact strings, so a UUID is found only when written in the same
 * lowercase, hyphenated form used here.
 */
package com.example.ali.bleapp.BLE;

import java.util.HashMap;

/**
 * Holds only static state and static methods, so no instance is needed to use it.
 */
public class  BleStorageClass {


    // BLE service references.
    private static HashMap<String, String> servicesMap = new HashMap<String, String>();

    // BLE characteristic references
    private static HashMap<String, String> characteristicsMap = new HashMap<String, String>();

    static {
        // These service keys all end in -0000-1000-8000-00805f9b34fb and differ only in the four
        // hex digits after the leading 0000; for example, 0000180f-... maps to Battery Service.
        // Keys are lowercase, which matches what java.util.UUID.toString produces, so
        // uuid.toString() can be passed straight to getServiceName.
        servicesMap.put("00001811-0000-1000-8000-00805f9b34fb","Alert Notification Service");
        servicesMap.put("0000180f-0000-1000-8000-00805f9b34fb","Battery Service");
        servicesMap.put("00001810-0000-1000-8000-00805f9b34fb","Blood Pressure");
        servicesMap.put("00001805-0000-1000-8000-00805f9b34fb","Current Time Service");
        servicesMap.put("00001818-0000-1000-8000-00805f9b34fb","Cycling Power");
        servicesMap.put("00001816-0000-1000-8000-00805f9b34fb","Cycling Speed and Cadence");
        servicesMap.put("0000180a-0000-1000-8000-00805f9b34fb","Device Information");
        servicesMap.put("00001800-0000-1000-8000-00805f9b34fb","Generic Access");
        servicesMap.put("00001801-0000-1000-8000-00805f9b34fb","Generic Attribute");
        servicesMap.put("00001808-0000-1000-8000-00805f9b34fb","Glucose");
        servicesMap.put("00001809-0000-1000-8000-00805f9b34fb","Health Thermometer");
        servicesMap.put("0000180d-0000-1000-8000-00805f9b34fb","Heart Rate");
        servicesMap.put("00001812-0000-1000-8000-00805f9b34fb","Human Interface Device");
        servicesMap.put("00001802-0000-1000-8000-00805f9b34fb","Immediate Alert");
        servicesMap.put("00001803-0000-1000-8000-00805f9b34fb","Link Loss");
        servicesMap.put("00001819-0000-1000-8000-00805f9b34fb","Location and Navigation");
        servicesMap.put("00001807-0000-1000-8000-00805f9b34fb","Next DST Change Service");
        servicesMap.put("0000180e-0000-1000-8000-00805f9b34fb","Phone Alert Status Service");
        servicesMap.put("00001806-0000-1000-8000-00805f9b34fb","Reference Time Update Service");
        servicesMap.put("00001814-0000-1000-8000-00805f9b34fb","Running Speed and Cadence");
        servicesMap.put("00001813-0000-1000-8000-00805f9b34fb","Scan Parameters");
        servicesMap.put("00001804-0000-1000-8000-00805f9b34fb","Tx Power");
        // This key does not follow the shared suffix pattern of the entries above, but it is
        // looked up the same way, by exact string.
        servicesMap.put("f0002000-0451-4000-b000-000000000000","BG Service");


        // Characteristic keys use the same lowercase format as the service keys. Several of them
        // are the same strings as the UUID constants in DefinedEnums.Characteristic, such as
        // 00002a37-... for Heart Rate Measurement, so those constants resolve to a name here.
        characteristicsMap.put("00002a43-0000-1000-8000-00805f9b34fb", "Alert Category ID");
        characteristicsMap.put("00002a42-0000-1000-8000-00805f9b34fb", "Alert Category ID Bit Mask");
        characteristicsMap.put("00002a06-0000-1000-8000-00805f9b34fb", "Alert Level");
        characteristicsMap.put("00002a44-0000-1000-8000-00805f9b34fb", "Alert Notification Control Point");
        characteristicsMap.put("00002a3f-0000-1000-8000-00805f9b34fb", "Alert Status");
        characteristicsMap.put("00002a01-0000-1000-8000-00805f9b34fb", "Appearance");
        characteristicsMap.put("00002a19-0000-1000-8000-00805f9b34fb", "Battery Level");
        characteristicsMap.put("00002a49-0000-1000-8000-00805f9b34fb", "Blood Pressure Feature");
        characteristicsMap.put("00002a35-0000-1000-8000-00805f9b34fb", "Blood Pressure Measurement");
        characteristicsMap.put("00002a38-0000-1000-8000-00805f9b34fb", "Body Sensor Location");
        characteristicsMap.put("00002a22-0000-1000-8000-00805f9b34fb", "Boot Keyboard Input Report");
        characteristicsMap.put("00002a32-0000-1000-8000-00805f9b34fb", "Boot Keyboard Output Report");
        characteristicsMap.put("00002a33-0000-1000-8000-00805f9b34fb", "Boot Mouse Input Report");
        characteristicsMap.put("00002a5c-0000-1000-8000-00805f9b34fb", "CSC Feature");
        characteristicsMap.put("00002a5b-0000-1000-8000-00805f9b34fb", "CSC Measurement");
        characteristicsMap.put("00002a2b-0000-1000-8000-00805f9b34fb", "Current Time");
        characteristicsMap.put("00002a66-0000-1000-8000-00805f9b34fb", "Cycling Power Control Point");
        characteristicsMap.put("00002a65-0000-1000-8000-00805f9b34fb", "Cycling Power Feature");
        characteristicsMap.put("00002a63-0000-1000-8000-00805f9b34fb", "Cycling Power Measurement");
        characteristicsMap.put("00002a64-0000-1000-8000-00805f9b34fb", "Cycling Power Vector");
        characteristicsMap.put("00002a08-0000-1000-8000-00805f9b34fb", "Date Time");
        characteristicsMap.put("00002a0a-0000-1000-8000-00805f9b34fb", "Day Date Time");
        characteristicsMap.put("00002a09-0000-1000-8000-00805f9b34fb", "Day of Week");
        characteristicsMap.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name");
        characteristicsMap.put("00002a0d-0000-1000-8000-00805f9b34fb", "DST Offset");
        characteristicsMap.put("00002a0c-0000-1000-8000-00805f9b34fb", "Exact Time 256");
        // This key is put a second time further down in this block with the same name.
        characteristicsMap.put("00002a25-0000-1000-8000-00805f9b34fb", "Serial Number String");
        characteristicsMap.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision String");
        characteristicsMap.put("00002a51-0000-1000-8000-00805f9b34fb", "Glucose Feature");
        characteristicsMap.put("00002a18-0000-1000-8000-00805f9b34fb", "Glucose Measurement");
        characteristicsMap.put("00002a34-0000-1000-8000-00805f9b34fb", "Glucose Measurement Context");
        characteristicsMap.put("00002a27-0000-1000-8000-00805f9b34fb", "Hardware Revision String");
        characteristicsMap.put("00002a39-0000-1000-8000-00805f9b34fb", "Heart Rate Control Point");
        characteristicsMap.put("00002a37-0000-1000-8000-00805f9b34fb", "Heart Rate Measurement");
        characteristicsMap.put("00002a4c-0000-1000-8000-00805f9b34fb", "HID Control Point");
        characteristicsMap.put("00002a4a-0000-1000-8000-00805f9b34fb", "HID Information");
        characteristicsMap.put("00002a2a-0000-1000-8000-00805f9b34fb", "IEEE 11073-20601 Regulatory Certification Data List");
        characteristicsMap.put("00002a36-0000-1000-8000-00805f9b34fb", "Intermediate Cuff Pressure");
        characteristicsMap.put("00002a1e-0000-1000-8000-00805f9b34fb", "Intermediate Temperature");
        characteristicsMap.put("00002a6b-0000-1000-8000-00805f9b34fb", "LN Control Point");
        characteristicsMap.put("00002a6a-0000-1000-8000-00805f9b34fb", "LN Feature");
        characteristicsMap.put("00002a0f-0000-1000-8000-00805f9b34fb", "Local Time Information");
        characteristicsMap.put("00002a67-0000-1000-8000-00805f9b34fb", "Location and Speed");
        characteristicsMap.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        characteristicsMap.put("00002a21-0000-1000-8000-00805f9b34fb", "Measurement Interval");
        characteristicsMap.put("00002a24-0000-1000-8000-00805f9b34fb", "Model Number String");
        characteristicsMap.put("00002a68-0000-1000-8000-00805f9b34fb", "Navigation");
        characteristicsMap.put("00002a46-0000-1000-8000-00805f9b34fb", "New Alert");
        characteristicsMap.put("00002a04-0000-1000-8000-00805f9b34fb", "Peripheral Preferred Connection Parameters");
        characteristicsMap.put("00002a02-0000-1000-8000-00805f9b34fb", "Peripheral Privacy Flag");
        characteristicsMap.put("00002a50-0000-1000-8000-00805f9b34fb", "PnP ID");
        characteristicsMap.put("00002a69-0000-1000-8000-00805f9b34fb", "Position Quality");
        characteristicsMap.put("00002a4e-0000-1000-8000-00805f9b34fb", "Protocol Mode");
        characteristicsMap.put("00002a03-0000-1000-8000-00805f9b34fb", "Reconnection Address");
        characteristicsMap.put("00002a52-0000-1000-8000-00805f9b34fb", "Record Access Control Point");
        characteristicsMap.put("00002a14-0000-1000-8000-00805f9b34fb", "Reference Time Information");
        characteristicsMap.put("00002a4d-0000-1000-8000-00805f9b34fb", "Report");
        characteristicsMap.put("00002a4b-0000-1000-8000-00805f9b34fb", "Report Map");
        characteristicsMap.put("00002a40-0000-1000-8000-00805f9b34fb", "Ringer Control Point");
        characteristicsMap.put("00002a41-0000-1000-8000-00805f9b34fb", "Ringer Setting");
        characteristicsMap.put("00002a54-0000-1000-8000-00805f9b34fb", "RSC Feature");
        characteristicsMap.put("00002a53-0000-1000-8000-00805f9b34fb", "RSC Measurement");
        characteristicsMap.put("00002a55-0000-1000-8000-00805f9b34fb", "SC Control Point");
        characteristicsMap.put("00002a4f-0000-1000-8000-00805f9b34fb", "Scan Interval Window");
        characteristicsMap.put("00002a31-0000-1000-8000-00805f9b34fb", "Scan Refresh");
        characteristicsMap.put("00002a5d-0000-1000-8000-00805f9b34fb", "Sensor Location");
        // This key and name were already put earlier in this block. HashMap.put replaces the
        // stored value with the identical string, so the map keeps one entry for this UUID and the
        // lookup result is unchanged.
        characteristicsMap.put("00002a25-0000-1000-8000-00805f9b34fb", "Serial Number String");
        characteristicsMap.put("00002a05-0000-1000-8000-00805f9b34fb", "Service Changed");
        characteristicsMap.put("00002a28-0000-1000-8000-00805f9b34fb", "Software Revision String");
        characteristicsMap.put("00002a47-0000-1000-8000-00805f9b34fb", "Supported New Alert Category");
        characteristicsMap.put("00002a48-0000-1000-8000-00805f9b34fb", "Supported Unread Alert Category");
        characteristicsMap.put("00002a23-0000-1000-8000-00805f9b34fb", "System ID");
        characteristicsMap.put("00002a1c-0000-1000-8000-00805f9b34fb", "Temperature Measurement");
        characteristicsMap.put("00002a1d-0000-1000-8000-00805f9b34fb", "Temperature Type");
        characteristicsMap.put("00002a12-0000-1000-8000-00805f9b34fb", "Time Accuracy");
        characteristicsMap.put("00002a13-0000-1000-8000-00805f9b34fb", "Time Source");
        characteristicsMap.put("00002a16-0000-1000-8000-00805f9b34fb", "Time Update Control Point");
        characteristicsMap.put("00002a17-0000-1000-8000-00805f9b34fb", "Time Update State");
        characteristicsMap.put("00002a11-0000-1000-8000-00805f9b34fb", "Time with DST");
        characteristicsMap.put("00002a0e-0000-1000-8000-00805f9b34fb", "Time Zone");
        characteristicsMap.put("00002a07-0000-1000-8000-00805f9b34fb", "Tx Power Level");
        characteristicsMap.put("00002a45-0000-1000-8000-00805f9b34fb", "Unread Alert Status");
        // These two keys share the BG Service key's pattern and differ only in the first group
        // (2001 and 2002 against 2000), so each is a separate exact-match entry.
        characteristicsMap.put("f0002001-0451-4000-b000-000000000000", "BG Input Char");
        characteristicsMap.put("f0002002-0451-4000-b000-000000000000", "BG Output Char");




    }

    /**
     * Returns the name mapped to the given service UUID string, or Unknown Service when no entry
     * matches, so the result is never null. A null argument does not throw, because HashMap
     * accepts a null key and returns null for it, which leads to the fallback. Matching is
     * case-sensitive: 0000180F-0000-1000-8000-00805F9B34FB yields Unknown Service, while the
     * lowercase form yields Battery Service.
     */
    public static String getServiceName(String uuid) {
        String serviceName=servicesMap.get(uuid);
        // Absence is detected through the null that HashMap.get returns. No stored name is null,
        // so this branch runs only for keys missing from the table.
        if(serviceName==null)
            serviceName="Unknown Service";

        return serviceName;
    }
    /**
     * Works like getServiceName but reads the characteristic table and falls back to Unknown
     * Characteristic. The two tables are separate, so a service UUID passed here is not found: for
     * example, 0000180f-... returns Unknown Characteristic even though it is a known service.
     */
    public static String getCharacteristicName(String uuid) {
        String characteristicName=characteristicsMap.get(uuid);
        // As with services, only a missing key reaches this line, so the method never returns
        // null.
        if(characteristicName==null)
            characteristicName="Unknown Characteristic";

        return characteristicName;
    }


}
