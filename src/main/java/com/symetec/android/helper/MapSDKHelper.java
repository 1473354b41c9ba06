/*
 * Builds the tile layers for the map SDK and adds two small map utilities. The normal and gray
 * base layers differ only in their name and mode value. The traffic overlay is transparent and has
 * its own expiry time and request settings. refreshTrafficLayer empties that overlay's cache by
 * name, and isSameLocation compares positions within a small tolerance.
 */
package com.symetec.android.helper;

import android.content.Context;

import com.synera.api.Layer;
import com.synera.api.Map;
import com.synera.api.type.MapLocation;

import java.util.Hashtable;

public class MapSDKHelper {

    /**
     * Sums the absolute latitude and longitude differences and compares the total to 0.0001. For
     * example, differences of 0.00006 and 0.00003 give 0.00009, which counts as the same place;
     * 0.00006 and 0.00005 give 0.00011, which does not.
     */
    public static boolean isSameLocation(MapLocation location, MapLocation currentPos) {
        double delta = Math.abs(location.lat - currentPos.lat) + Math.abs(location.lon - currentPos.lon);
        return delta < 0.0001;
    }

    public static Layer getNormalLayer(Context context) {
        Layer normalLayer = new Layer(context, "normal", 0, 3, "https://ms.synera.com/mmmap/img.php", 1, 20);
        Hashtable<String, String> normalLayerParam = new Hashtable<>();
        normalLayerParam.put("c", "1");
        normalLayerParam.put("proj", "epsg3857");
        normalLayerParam.put("mode", "normal");
        // The HD=1 parameter is added only when the layer's density is above 1; otherwise the
        // request omits it.
        if (normalLayer.density > 1) {
            normalLayerParam.put("HD", "1");
        }
        normalLayer.setGETExtraParams(normalLayerParam);
        return normalLayer;
    }

    public static Layer getGrayLayer(Context context) {
        Layer grayLayer = new Layer(context, "gray", 0, 3, "https://ms.synera.com/mmmap/img.php", 1, 20);
        Hashtable<String, String> grayLayerParam = new Hashtable<>();
        grayLayerParam.put("c", "1");
        grayLayerParam.put("proj", "epsg3857");
        grayLayerParam.put("mode", "gray");
        if (grayLayer.density > 1) {
            grayLayerParam.put("HD", "1");
        }
        grayLayer.setGETExtraParams(grayLayerParam);
        return grayLayer;
    }

    public static Layer getTrafficLayer(Context context) {
        // The layer name and the mode parameter are the same string, and refreshTrafficLayer
        // clears the cache by that name, so all three have to change together.
        Layer trafficLayer = new Layer(context, "trafficoverlayitic", 0, 2, "https://mstraffic1.synera.com/mmmap/img.php", 7, 16);
        Hashtable<String, String> trafficLayerParam = new Hashtable<String, String>();
        trafficLayerParam.put("c", "1");
        trafficLayerParam.put("proj", "epsg3857");
        trafficLayerParam.put("mode", "trafficoverlayitic");
        if (trafficLayer.density > 1) {
            trafficLayerParam.put("HD", "1");
        }
        trafficLayer.setGETExtraParams(trafficLayerParam);
        // The overlay is drawn transparent so the base layer below stays visible; the settings
        // that follow set its expiry limit, keep it from switching hosts, and add a random GET
        // parameter so each request URL differs.
        trafficLayer.setTransparent(true);
        trafficLayer.setLimitExpiredTime(60);
        trafficLayer.setAllowChangeHost(false);
        trafficLayer.setAddRandomGETParam(true);

        return trafficLayer;
    }

    public static void refreshTrafficLayer(Map map) {
        // Clears cached tiles for the layer named like the traffic overlay, so the next draw
        // fetches them again.
        map.clearMapCache((short) 1, "trafficoverlayitic");
    }


}
