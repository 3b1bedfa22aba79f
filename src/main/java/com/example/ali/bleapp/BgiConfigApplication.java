package com.example.ali.bleapp;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

public class BgiConfigApplication extends Application {
    private static BgiConfigApplication iInstance;
    private boolean mLoggedIn = false;
    final String TAG = BgiConfigApplication.class.getName();

    /**
     * The instance is also set in the constructor, so getInstance returns non-null before onCreate
     * runs.
     */
    public BgiConfigApplication() {
        iInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        iInstance = this;
    }

    public static BgiConfigApplication getInstance() {
        return iInstance;
    }

    /**
     * Throws if called before the application object exists, since iInstance is still null then.
     */
    public static Context getContext() {
        return iInstance.getApplicationContext();
    }

    /**
     * Returns -1 when the app's own package cannot be found.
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


    public String getDeviceId_2(){
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return android_id;
    }

    public void onPause() {
    }



}
