// Stand-in for the map library's zoom-control callback, implemented by MapGLSurfaceView.
package com.synera.api;

public interface ZoomControlListener {
    boolean zoomIn();

    boolean zoomOut();
}
