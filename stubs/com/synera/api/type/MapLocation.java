// Stand-in for the map library's MapLocation (the library is not served): a longitude and latitude.
package com.synera.api.type;

public class MapLocation {
    public double lon;
    public double lat;

    public MapLocation(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }
}
