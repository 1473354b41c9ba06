// Stand-in for the map library's map listener: hears taps and long presses on the map.
package com.synera.api;

import com.synera.api.type.MapLocation;

public interface IMapListener {
    void onMapClick(MapLocation location);

    void onMapLongClick(MapLocation location);
}
