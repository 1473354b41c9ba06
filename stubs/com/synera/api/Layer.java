// Stand-in for the map library's Layer: a tile layer's id, server, levels and request settings.
package com.synera.api;

import android.content.Context;

import java.util.Hashtable;

public class Layer {
    public final String id;
    public final int type;
    public final int weight;
    public final String url;
    public final int minLevel;
    public final int maxLevel;
    public final float density;
    public Hashtable<String, String> params = new Hashtable<>();
    public boolean transparent;
    public int limitExpiredTime;
    public boolean allowChangeHost = true;
    public boolean addRandomGETParam;

    public Layer(Context context, String id, int type, int weight, String url, int minLevel, int maxLevel) {
        this.id = id;
        this.type = type;
        this.weight = weight;
        this.url = url;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setGETExtraParams(Hashtable<String, String> params) {
        this.params = new Hashtable<>(params);
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public void setLimitExpiredTime(int seconds) {
        this.limitExpiredTime = seconds;
    }

    public void setAllowChangeHost(boolean allowChangeHost) {
        this.allowChangeHost = allowChangeHost;
    }

    public void setAddRandomGETParam(boolean addRandomGETParam) {
        this.addRandomGETParam = addRandomGETParam;
    }
}
