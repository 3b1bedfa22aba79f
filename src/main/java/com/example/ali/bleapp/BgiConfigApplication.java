/*
 * Keeps a static reference to the running Application so code without a Context can reach it
 * through getInstance or getContext, and reports the package version code and the device's Android
 * ID. The reference is set in both the constructor and onCreate.
 */
package com.example.ali.bleapp;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

public class BgiConfigApplication extends Application {
    private static BgiConfigApplication instance;
    private boolean mLoggedIn = false;
    final String TAG = BgiConfigApplication.class.getName();

    public BgiConfigApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BgiConfigApplication getInstance() {
        return instance;
    }

    /**
     * Throws if called before the application object exists, since instance is still null then.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * Returns -1 when the package manager cannot find this app's own package name.
     */
    public int getVersionCode() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.d(TAG,"version code: " + pInfo.versionCode + " " + pInfo.versionName);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
            return -1;
        }

    }


    public String getAndroidId(){
        // Reads ANDROID_ID from the secure system settings through the content resolver.
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public void onPause() {
    }



}
