// Stand-in for the map library's render-mode listener.
package com.synera.api;

public interface IRenderModeListener {
    void onRenderModeChanged(int renderMode);
}
