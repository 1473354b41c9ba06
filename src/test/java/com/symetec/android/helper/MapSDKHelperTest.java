/*
 * Checks the Layer objects that MapSDKHelper builds for the base maps and the traffic overlay, and
 * its location comparison. The @Config qualifiers set screen density: mdpi gives density 1 and
 * xhdpi gives density 2. The HD parameter, set to "1", appears only at the denser setting.
 */
package com.symetec.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.synera.api.Layer;
import com.synera.api.type.MapLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MapSDKHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "mdpi")
    public void layersCarryTheirModeAndNoHdAtDensityOne() {
        Layer normal = MapSDKHelper.getNormalLayer(context);
        Layer gray = MapSDKHelper.getGrayLayer(context);
        assertEquals("normal", normal.params.get("mode"));
        assertEquals("gray", gray.params.get("mode"));
        assertEquals("epsg3857", gray.params.get("proj"));
        assertEquals(20, normal.maxLevel);
        // At density 1 neither the base layer nor the traffic overlay carries an HD parameter.
        assertNull(normal.params.get("HD"));
        assertNull(MapSDKHelper.getTrafficLayer(context).params.get("HD"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void trafficLayerIsATransparentExpiringOverlayAndAsksHdOnDenseScreens() {
        Layer traffic = MapSDKHelper.getTrafficLayer(context);
        assertEquals("trafficoverlayitic", traffic.params.get("mode"));
        assertEquals("1", traffic.params.get("HD"));
        assertEquals("1", MapSDKHelper.getNormalLayer(context).params.get("HD"));
        assertTrue(traffic.transparent);
        // The traffic overlay expires after 60, the same period at which MapActivityTest sees its
        // tiles cleared.
        assertEquals(60, traffic.limitExpiredTime);
        assertFalse(traffic.allowChangeHost);
        assertTrue(traffic.addRandomGETParam);
        // The traffic overlay is only offered from zoom level 7 to 16, while the normal base layer
        // goes up to 20.
        assertEquals(7, traffic.minLevel);
        assertEquals(16, traffic.maxLevel);
    }

    @Test
    public void isSameLocationOnlyWithinAHairOfADegree() {
        // An offset of 0.00004 degrees on each axis counts as the same place, and 0.0001 does not,
        // so the limit lies between those two.
        MapLocation here = new MapLocation(100.5, 13.75);
        assertTrue(MapSDKHelper.isSameLocation(here, new MapLocation(100.50004, 13.75004)));
        assertFalse(MapSDKHelper.isSameLocation(here, new MapLocation(100.5001, 13.7501)));
    }
}
