// Stand-in for the analytics service, which can't be had here: each hit is written to the log.
package com.symetec.android.service;

import android.content.Context;
import android.util.Log;

public class AnalyticsService {
    private static final String TAG = "Analytics";

    public static void hitEventTracker(String category, String action, String label, Context context) {
        Log.i(TAG, String.format("event category=%s action=%s label=%s", category, action, label));
    }
}
