package com.symetec.android.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void save(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void save(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String load(String key, String defaultValue, Context context) {
        return prefs(context).getString(key, defaultValue);
    }

    public static boolean load(String key, boolean defaultValue, Context context) {
        return prefs(context).getBoolean(key, defaultValue);
    }
}
