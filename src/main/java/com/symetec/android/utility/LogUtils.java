package com.symetec.android.utility;

import android.util.Log;

import com.symetec.android.Config;

public class LogUtils {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        if (Config.IS_DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void LOGV(String tag, String message) {
        if (Config.IS_DEBUG) {
            Log.v(tag, message);
        }
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }
}
