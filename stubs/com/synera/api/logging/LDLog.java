// Stand-in for the map library's logger: writes to android.util.Log.
package com.synera.api.logging;

import android.util.Log;

public class LDLog {
    private static final String TAG = "SyneraMap";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
