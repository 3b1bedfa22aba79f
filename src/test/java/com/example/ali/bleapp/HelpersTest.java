/*
 * Checks the small helpers outside the screens: the application singleton, stored timing
 * preferences, version string parsing, and the names given to service and characteristic UUIDs.
 */
package com.example.ali.bleapp;

import android.content.Context;

import com.example.ali.bleapp.BLE.BleStorageClass;
import com.example.ali.bleapp.BLE.DefinedEnums;
import com.example.ali.bleapp.Utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void applicationIsTheAppsOwn() {
        // The runner's application is the app's own class, and both static getters return that
        // same instance.
        BgiConfigApplication app = (BgiConfigApplication) RuntimeEnvironment.getApplication();
        assertSame(app, BgiConfigApplication.getInstance());
        assertSame(app, BgiConfigApplication.getContext());
        assertEquals(1, app.getVersionCode());
    }

    @Test
    public void preferencesKeepTheTimingsUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtils.putSplashSensitivity(context, "4");
        PreferenceUtils.putOverrunTiming(context, "10000");
        PreferenceUtils.putAfterTiming(context, "5000");
        PreferenceUtils.putNormalTiming(context, "3000");
        assertEquals("4", PreferenceUtils.getSplashSensitivity(context));
        assertEquals("10000", PreferenceUtils.getOverrunTiming(context));
        assertEquals("5000", PreferenceUtils.getAfterTiming(context));
        assertEquals("3000", PreferenceUtils.getNormalTiming(context));
        // clear removes the stored values, after which a get returns an empty string.
        PreferenceUtils.clear(context);
        assertEquals("", PreferenceUtils.getOverrunTiming(context));
    }

    @Test
    public void versionsSplitAtTheDot() {
        assertEquals(1, PreferenceUtils.getMajor("1.4"));
        assertEquals(4, PreferenceUtils.getMinor("1.4"));
        // A version with no dot yields its whole value as the minor number.
        assertEquals(7, PreferenceUtils.getMinor("7"));
    }

    @Test
    public void uuidsAreNamed() {
        assertEquals("BG Service", BleStorageClass.getServiceName("f0002000-0451-4000-b000-000000000000"));
        assertEquals("Device Information", BleStorageClass.getServiceName("0000180a-0000-1000-8000-00805f9b34fb"));
        assertEquals("BG Output Char", BleStorageClass.getCharacteristicName("f0002002-0451-4000-b000-000000000000"));
        assertEquals("Firmware Revision String",
                BleStorageClass.getCharacteristicName(DefinedEnums.Characteristic.FIRMWARE_REVISION_STRING.toString()));
        // The lookup matches the lowercase UUID text exactly, so the uppercase form comes back
        // unknown, and null gives the unknown characteristic name.
        assertEquals("Unknown Service", BleStorageClass.getServiceName("F0002000-0451-4000-B000-000000000000"));
        assertEquals("Unknown Characteristic", BleStorageClass.getCharacteristicName(null));
    }
}
