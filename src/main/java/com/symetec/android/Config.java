/*
 * Holds app-wide constants: refresh intervals for traffic, events, cameras and favourite places,
 * two fixed page addresses, and debug and dogfood flags that are always set to true.
 */
package com.symetec.android;

public class Config {
    public static final boolean IS_DEBUG = true;

    public static final int TRAFFIC_REFRESH_INTERVAL = 60;

    public static final int EVENT_REFRESH_INTERVAL = 180;

    public static final int CAMERA_REFRESH_INTERVAL = 600;

    public static final int FAV_POI_INTERVAL = 600;

    public static final String TRAFFIC_BENEFIT_URL = "https://traffic.maker.example/sites/all/mobile-html/about-my-locations-android.html";
    public static final String TRAFFIC_INDEX_URL = "https://traffic.maker.example/trafficindex";

    public static final boolean IS_DOGFOOD_BUILD = true;
}
