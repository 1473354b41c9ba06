/*
 * Tests DeviceUtils: battery level as a percentage, the device id guarded by the phone-state
 * permission, the random id kept in shared preferences, and the app version. Each test runs with a
 * fresh Robolectric application, so preferences and sticky broadcasts start empty.
 */
package com.symetec.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.symetec.android.activity.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void batteryLevelIsAPercentOfTheScaleAndFiftyWhenUnknown() {
        // With no battery broadcast yet, the level falls back to 50.
        assertEquals(50, DeviceUtils.getBatteryLevel(app));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 60));
        // Level 45 on a scale of 60 gives 45 / 60 = 0.75, reported as 75.
        assertEquals(75, DeviceUtils.getBatteryLevel(app));
    }

    @Test
    public void deviceIdNeedsThePhonePermissionAndAsksForIt() {
        // The ANDROID_ID set here is what getIMEI returns once the permission is granted.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Activity activity = Robolectric.setupActivity(MapActivity.class);
        // Without READ_PHONE_STATE, getIMEI returns an empty string and asks the activity for that
        // permission.
        assertEquals("", DeviceUtils.getIMEI(activity));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("a1b2c3d4", DeviceUtils.getIMEI(activity));
    }

    @Test
    public void randomIdIsMadeOnceAndKept() {
        String id = DeviceUtils.getRandomIMEI(app);
        // The id is made of 15 digits. Later calls, including getImeiFromServer, return the same
        // stored value.
        assertTrue(id.matches("\\d{15}"));
        assertEquals(id, DeviceUtils.getRandomIMEI(app));
        assertEquals(id, DeviceUtils.getImeiFromServer(app));
    }

    @Test
    public void idFromAnUnreachableServerIsEmptyAndNotKept() {
        // With no stored id and no reachable server, the result is empty, and the fakeImei key
        // keeps the -1 default, so nothing was stored.
        assertEquals("", DeviceUtils.getImeiFromServer(app));
        assertEquals("-1", SharedPrefUtils.load("fakeImei", "-1", app));
    }

    @Test
    public void appVersionIsTheManifestVersionName() {
        assertEquals("2.7.2", DeviceUtils.getAppVersion(app));
    }
}
