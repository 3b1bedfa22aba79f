/*
 * Keeps four string settings under the fixed keys "splash", "overrun", "after" and "normal" in the
 * app's default SharedPreferences, and splits dotted number strings into integer parts. Each put
 * method writes one key with apply, and each get method reads it back, returning an empty string
 * if the key was never written. All of them go through getSharedPreference, so they share one
 * store.
 */
package com.example.ali.bleapp.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class PreferenceUtils {

    /**
     * Parses the text before the first dot, so "3.14" gives 3. Without a dot, indexOf returns -1
     * and substring throws.
     */
    public static int getMajor(String s) {
        String output = s.substring(0, s.indexOf("."));
        Log.d(PreferenceUtils.class.getName(), "major: " + output);
        return Integer.valueOf(output);
    }

    /**
     * Parses everything after the first dot, so "3.14" gives 14 but "1.2.3" fails on "2.3".
     * Without a dot, the index becomes 0 and the whole string is parsed, so "7" gives 7.
     */
    public static int getMinor(String s) {
        String output = s.substring(s.indexOf(".") + 1);
        Log.d(PreferenceUtils.class.getName(), "minor: " + output);
        return Integer.valueOf(output);
    }

    /**
     * Helpers for putting preferences
     */
    public static void putSplashSensitivity(Context context, String splashSensitivity){
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putString("splash", splashSensitivity);
        System.out.println(splashSensitivity);
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }
    public static String getSplashSensitivity(Context context){
        return getSharedPreference(context).getString("splash","");
    }

    public static String getOverrunTiming(Context context){
        return getSharedPreference(context).getString("overrun","");
    }

    public static void putOverrunTiming(Context context, String overrunTiming){
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putString("overrun", overrunTiming);
        System.out.println(overrunTiming);
        editor.apply();
    }

    public static String getAfterTiming(Context context){
        return getSharedPreference(context).getString("after","");
    }

    public static void putAfterTiming(Context context, String afterTiming){
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putString("after", afterTiming);
        System.out.println(afterTiming);

        editor.apply();
    }

    public static String getNormalTiming(Context context){
        return getSharedPreference(context).getString("normal","");
    }

    public static void putNormalTiming(Context context, String normalTiming){
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putString("normal", normalTiming);
        System.out.println(normalTiming);
        editor.apply();
    }


    public static void clear(Context context){
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        // Removes every key in the default preferences, not only the four set here.
        editor.clear();
        // commit writes synchronously, so the cleared state is on disk when this returns.
        editor.commit();
    }
    public static SharedPreferences getSharedPreference(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }



}
