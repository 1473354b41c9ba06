// Stand-in for the map library's zoom listener: told the level when a set-zoom animation ends.
package com.synera.api;

public interface IZoomListener {
    void finishZoomAnimation(int zoomLevel);
}
