/*
 * Tests MapActivity's starting map, the timed refresh of the traffic overlay's tiles, and the
 * sign-in and sign-out menu items. mapOf reaches the Map model through the map view's renderer.
 * visible runs the activity's menu callbacks on a fresh menu, so the result reflects the login
 * state at the moment of the call.
 */
package com.symetec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import androidx.appcompat.view.menu.MenuBuilder;

import com.facebook.AccessToken;
import com.synera.api.Map;
import com.synera.api.MapGLSurfaceView;
import com.symetec.android.R;
import com.symetec.android.helper.AccountHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Public and static because MyFirebaseMessagingServiceTest reuses it to read the map centre.
     */
    public static Map mapOf(MapActivity activity) {
        return ((MapGLSurfaceView) activity.findViewById(R.id.map_view)).getRenderer().map;
    }

    @Test
    public void startShowsNormalBaseWithTrafficOverlayRefreshedWhileResumed() {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        Map map = mapOf(controller.get());
        assertEquals("normal", map.base.id);
        assertEquals(1, map.layers.size());
        assertEquals("trafficoverlayitic", map.layers.get(0).id);

        // The test places its own tile map under the overlay id so it can watch the activity clear
        // it.
        HashMap<String, Object> tiles = new HashMap<>();
        map.tileCache.put("trafficoverlayitic", tiles);
        tiles.put("10/1/1", new Object());
        // Nothing is cleared at 59 s. One more second, 60 s in all, empties the overlay's tiles.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(1, tiles.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(tiles.isEmpty());

        // Once paused, 120 s passes, which is two full periods, and the tile stays, so the refresh
        // only runs while the activity is resumed.
        controller.pause();
        tiles.put("10/1/1", new Object());
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals(1, tiles.size());
    }

    static boolean visible(MapActivity activity, int item) {
        // A new menu each call, with onPrepareOptionsMenu after onCreateOptionsMenu, so visibility
        // follows the current login state.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(item).isVisible();
    }

    @Test
    public void menuSignsInThroughLoginActivity() {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        assertTrue(visible(activity, R.id.menu_item_login));
        assertFalse(visible(activity, R.id.menu_item_logout));
        shadowOf(activity).clickMenuItem(R.id.menu_item_login);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutClearsTheAccountAndFacebookToken() {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        Bundle user = new Bundle();
        user.putString("uid", "7");
        user.putString("name", "somchai");
        // The signed-in state is set up directly, with account fields, the logged-in flag and a
        // Facebook token, so no server is needed.
        AccountHelper.saveAccountInfo(user, activity);
        AccountHelper.setLoggedIn(true, activity);
        AccessToken.setCurrentAccessToken(new AccessToken("fbtoken", "fb-1001", null));
        assertTrue(visible(activity, R.id.menu_item_logout));

        // Sign-out must clear both the saved account and the Facebook access token, and bring back
        // the login item.
        shadowOf(activity).clickMenuItem(R.id.menu_item_logout);
        assertFalse(AccountHelper.isLoggedIn(activity));
        assertEquals("", AccountHelper.getAccountInfoFromKey("name", activity));
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(visible(activity, R.id.menu_item_login));
    }
}
