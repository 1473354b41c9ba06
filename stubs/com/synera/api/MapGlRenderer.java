// Stand-in for the map library's GL renderer (not served): it creates the Map, keeps the camera
// settings the view sets, reports the map ready once it knows the surface size, and draws nothing.
package com.synera.api;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapGlRenderer implements GLSurfaceView.Renderer {

    public interface IMapReadyListener {
        void onMapReady(Map map);
    }

    public final Map map;
    public boolean isFling;
    public boolean isTouch;
    private final ISetRenderMode renderMode;
    private final IMapReadyListener readyListener;
    private float cameraRotate = 90;
    private final float[] lookAtUp = {0, 1, 0};

    public MapGlRenderer(Context context, ISetRenderMode renderMode, IMapReadyListener readyListener,
                         ZoomControlListener zoomControl) {
        this.map = new Map(renderMode);
        this.renderMode = renderMode;
        this.readyListener = readyListener;
    }

    public void setListener(IMapListener listener) {
        map.listener = listener;
    }

    public void requestRenderOnce(String reason) {
        renderMode.requestRenderOnce(reason);
    }

    public float getCameraRotate() {
        return cameraRotate;
    }

    public void setCameraRotate(float cameraRotate) {
        this.cameraRotate = cameraRotate;
    }

    public void setLookAtUp(float x, float y, float z) {
        lookAtUp[0] = x;
        lookAtUp[1] = y;
        lookAtUp[2] = z;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        map.setSize(width, height);
        readyListener.onMapReady(map);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
