// Stand-in for the map library's render-mode callback, implemented by MapGLSurfaceView.
package com.synera.api;

public interface ISetRenderMode {
    void setRenderModeWhenNoAnimation(int renderMode, String reason);

    void setRenderModeWhenNoAnimation(int renderMode, String reason, boolean force);

    int getRenderModeWhenNoAnimation();

    void requestRenderOnce(String reason);
}
