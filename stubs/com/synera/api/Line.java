// Stand-in for the map library's Line: a named polyline with its drawing settings.
package com.synera.api;

import com.synera.api.type.MapLocation;

public class Line {
    public final String name;
    public final MapLocation[] points;
    public int weight;
    public int width;
    public String tag;
    public float[] color;

    public Line(String name, MapLocation[] points) {
        this.name = name;
        this.points = points;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setColor(float[] color) {
        this.color = color;
    }
}
