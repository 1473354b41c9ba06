package com.symetec.android.data;

import com.synera.api.type.MapLocation;

import java.util.ArrayList;

/**
 * One traffic event, as a push message carries it.
 */
public class EventData {
    public int eid;
    public MapLocation coordinate;
    public int type;
    public String title;
    public String title_en;
    public String description;
    public String description_en;
    public String start;
    public String stop;
    public String contributor;
    public String icon;
    public ArrayList<String> images;
}
