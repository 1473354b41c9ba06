/*
 * Static helpers that report device facts: battery percentage, a device identifier and the app's
 * version name. An identifier comes in one of three forms: the Secure ANDROID_ID, only once
 * READ_PHONE_STATE is granted; a random number made on the device; or one fetched from a server.
 * The last two share the "fakeImei" preference, so whichever runs first fixes the value that later
 * calls of either return.
 */
package com.symetec.android.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DeviceUtils {
    public static final String IMEI_URL = "https://secure.trafficapp.example/mobile/newid.cgi";

    /**
     * Get battery level as a percent
     *
     * @param context Application context
     * @return battery level as a percent, or 50 if not determined
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if (level != -1 && scale != -1) {
                // Level is scaled by the intent's scale, so level 45 with scale 100 gives 45, and
                // level 3 with scale 4 gives 75.
                return (int) (((float) level / (float) scale) * 100.0f);
            }
        }

        return 50;
    }


    /**
     * Returns "" while the permission is missing; checkPhonePermission may also start a permission
     * request as a side effect.
     */
    public static String getIMEI(Context context) {
        if (checkPhonePermission(context)) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return "";
    }

    public static String getRandomIMEI(Context context) {
        String imei = SharedPrefUtils.load("fakeImei", "-1", context);
        if (imei.equals("-1")) {
            // Math.random() lies in [0, 1), so the value falls in [1E14, 1E15) and, after
            // truncation to long, is always a 15-digit number. The "-1" default marks that no id
            // has been stored yet.
            imei = "" + (long) (Math.random() * 9E14 + 1E14);
            SharedPrefUtils.save("fakeImei", imei, context);
        }
        return imei;
    }

    public static String getImeiFromServer(Context context) {
        String imei = SharedPrefUtils.load("fakeImei", "-1", context);
        if (imei.equals("-1")) {
            try {
                URL url = new URL(IMEI_URL);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    imei = reader.readLine();
                } finally {
                    con.disconnect();
                }
                // A blank or missing first line is not saved, so the next call asks the server
                // again.
                if (imei == null || imei.trim().isEmpty()) {
                    LogUtils.LOGE("IMEI", "Unable to get unique id from server.");
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            SharedPrefUtils.save("fakeImei", imei, context);
            LogUtils.LOGI("IMEI", "got " + imei + " from server.");
        }
        return imei;
    }

    /**
     * Below Android M permissions are granted at install, so the result is true. Otherwise a
     * denied permission returns false at once and, for an Activity context, opens the system
     * request with request code 0. The grant arrives later through the activity's callback, so
     * only a later call can see true.
     */
    public static boolean checkPhonePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                if (context instanceof Activity) {
                    final Activity activity = (Activity) context;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                } else
                    Log.e("permission", "This context is not activity context, can not create request permission dialog.");
                return false;
            } else
                return true;
        }
    }

    public static String getAppVersion(Context context) {
        String version = "AndroidTraffic";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Falls back to "AndroidTraffic" only when the package lookup fails.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }
}
