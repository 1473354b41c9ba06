// Stand-in for the map library's Pin: a marker at a location, drawn from a resource or a URL.
package com.synera.api;

import android.content.Context;
import android.graphics.PointF;

import com.synera.api.type.MapLocation;

public class Pin {
    public final MapLocation location;
    public final int resourceId;
    public final String url;
    public final PointF offset;
    public String tag;
    public int weight;
    public IPinListener listener;

    public Pin(MapLocation location, Context context, int resourceId, PointF offset) {
        this(location, resourceId, null, offset);
    }

    public Pin(MapLocation location, String url, PointF offset) {
        this(location, 0, url, offset);
    }

    private Pin(MapLocation location, int resourceId, String url, PointF offset) {
        this.location = location;
        this.resourceId = resourceId;
        this.url = url;
        this.offset = offset;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setListener(IPinListener listener) {
        this.listener = listener;
    }
}
