package com.symetec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synera.api.Map;
import com.synera.api.MapGLSurfaceView;
import com.symetec.android.R;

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

    static Map mapOf(MapActivity activity) {
        return ((MapGLSurfaceView) activity.findViewById(R.id.map_view)).getRenderer().map;
    }

    @Test
    public void startShowsNormalBaseWithTrafficOverlayRefreshedWhileResumed() {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        Map map = mapOf(controller.get());
        assertEquals("normal", map.base.id);
        assertEquals(1, map.layers.size());
        assertEquals("trafficoverlayitic", map.layers.get(0).id);

        HashMap<String, Object> tiles = new HashMap<>();
        map.tileCache.put("trafficoverlayitic", tiles);
        tiles.put("10/1/1", new Object());
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(1, tiles.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(tiles.isEmpty());

        controller.pause();
        tiles.put("10/1/1", new Object());
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals(1, tiles.size());
    }
}
