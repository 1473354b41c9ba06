// Stand-in for the map library's Map (the engine is not served): it keeps the state that
// MapGLSurfaceView drives -- translate, scale, zoom level, rotation, tilt, flags, layers, pins,
// lines and a tile cache per layer -- and changes it for real. Nothing is drawn.
//
// World units are pixels at level 20 (256-pixel Web Mercator tiles), x east and y north; the
// translate is the world point at the centre of the view, negated. Screen pixels = world * scale.
package com.synera.api;

import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.synera.api.type.MapLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Map {
    public static final float MAX_TILT = 60;
    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 20;
    private static final double WORLD_SIZE = 256.0 * (1 << 20);

    public float xTranslate;
    public float yTranslate;
    public int zoomLevel = 10;
    public float scale = levelScale(zoomLevel);
    /** Pinch distance in pixels that changes the scale by its own size. */
    public float zoomStep = 300;
    /** Bit 1: the map tracks the user. */
    public int mode;
    public float rotate;
    public float tilt;
    public boolean canRotate;
    public boolean canRotateCamera;
    public boolean canTilt;
    public boolean enableTouch = true;
    public boolean ignoreTouch;
    public boolean drawerChild;
    public boolean neverAllowParentInterceptTouchEvent;
    /** 0 none, 1 left edge, 2 right edge, 3 bottom edge, 4 double tap and drag. */
    public int zoomBarMode;
    public boolean isZooming;
    public boolean drawScaleBar = true;
    public boolean drawCrossSign = true;
    public MapLocation dragStart;
    public final Semaphore semaphoreManualRender = new Semaphore(1);

    public Layer base;
    public final List<Layer> layers = new ArrayList<>();
    public final List<Line> lines = new ArrayList<>();
    public final List<Pin> pins = new ArrayList<>();
    /** Tiles held in memory, by layer id and then by tile key. */
    public final HashMap<String, HashMap<String, Object>> tileCache = new HashMap<>();

    IMapListener listener;
    private final ISetRenderMode renderMode;
    private int width;
    private int height;

    Map(ISetRenderMode renderMode) {
        this.renderMode = renderMode;
    }

    static float levelScale(int level) {
        return 1.f / (1 << (20 - level));
    }

    public static PointF mapLocationToTranslate(MapLocation location) {
        double x = location.lon / 360.0 * WORLD_SIZE;
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(location.lat) / 2)) / (2 * Math.PI) * WORLD_SIZE;
        return new PointF((float) -x, (float) -y);
    }

    static MapLocation translateToMapLocation(double xTranslate, double yTranslate) {
        double lon = -xTranslate / WORLD_SIZE * 360.0;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(-yTranslate / WORLD_SIZE * 2 * Math.PI)) - Math.PI / 2);
        return new MapLocation(lon, lat);
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getMapWidth() {
        return width;
    }

    public int getMapHeight() {
        return height;
    }

    public MapLocation getLocation() {
        return translateToMapLocation(xTranslate, yTranslate);
    }

    public void setLocation(MapLocation location) {
        PointF translate = mapLocationToTranslate(location);
        pan(translate.x, translate.y, false);
    }

    public void pan(float xTranslate, float yTranslate, boolean byUser) {
        this.xTranslate = xTranslate;
        this.yTranslate = yTranslate;
    }

    public void drag(float xTranslate, float yTranslate) {
        dragStart = translateToMapLocation(xTranslate, yTranslate);
    }

    public boolean isTouchDragTarget(MotionEvent event) {
        return dragStart != null;
    }

    public void scale(float scale) {
        this.scale = scale;
    }

    public void setZoom(int level) {
        zoomLevel = Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
        scale = levelScale(zoomLevel);
    }

    public boolean canZoomIn() {
        return zoomLevel < MAX_LEVEL;
    }

    public boolean canZoomOut() {
        return zoomLevel > MIN_LEVEL;
    }

    /** Moves to the next level and leaves the scale to the caller. */
    public boolean _zoomIn(boolean animate) {
        if (!canZoomIn()) {
            return false;
        }
        zoomLevel++;
        return true;
    }

    public boolean _zoomOut(boolean animate) {
        if (!canZoomOut()) {
            return false;
        }
        zoomLevel--;
        return true;
    }

    /** Moves to the next level at that level's own scale. */
    public boolean zoomIn(boolean animate) {
        if (!_zoomIn(animate)) {
            return false;
        }
        scale = levelScale(zoomLevel);
        return true;
    }

    public boolean zoomOut(boolean animate) {
        if (!_zoomOut(animate)) {
            return false;
        }
        scale = levelScale(zoomLevel);
        return true;
    }

    public float getRotate() {
        return rotate;
    }

    public void rotate(float degree, boolean animate) {
        rotate = degree;
    }

    public boolean isCanRotate() {
        return canRotate;
    }

    public boolean isCanRotateCamera() {
        return canRotateCamera;
    }

    public int getZoomBarMode() {
        return zoomBarMode;
    }

    public boolean isIgnoreTouch() {
        return ignoreTouch;
    }

    public boolean isDrawerChild() {
        return drawerChild;
    }

    public boolean isNeverAllowParentInterceptTouchEvent() {
        return neverAllowParentInterceptTouchEvent;
    }

    public void setDrawScaleBar(boolean drawScaleBar) {
        this.drawScaleBar = drawScaleBar;
    }

    public void setDrawCrossSign(boolean drawCrossSign) {
        this.drawCrossSign = drawCrossSign;
    }

    /** The stand-in runs no animation of its own, so there is none to cancel. */
    public void cancelAnimation() {
    }

    public void requestContinuously() {
        renderMode.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_CONTINUOUSLY, "map request");
    }

    /** The location under a point of the view, the map not rotated. */
    private MapLocation locationAt(float x, float y) {
        return translateToMapLocation(xTranslate - (x - width / 2f) / scale, yTranslate + (y - height / 2f) / scale);
    }

    public void clickOnMap(MotionEvent event) {
        if (listener != null) {
            listener.onMapClick(locationAt(event.getX(), event.getY()));
        }
    }

    public void longClickOnMap(MotionEvent event) {
        if (listener != null) {
            listener.onMapLongClick(locationAt(event.getX(), event.getY()));
        }
    }

    /** @return true when the map handled the double click itself; it has no handler of its own. */
    public boolean doubleClickMap(MotionEvent event) {
        return false;
    }

    public void setBase(Layer base) {
        this.base = base;
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    public void addLine(Line line) {
        lines.add(line);
    }

    public void pushPin(Pin pin) {
        pins.add(pin);
    }

    /** Drops the tiles held for a layer; type 1 is the memory cache, the only one kept here. */
    public void clearMapCache(short type, String layerId) {
        HashMap<String, Object> tiles = tileCache.get(layerId);
        if (tiles != null) {
            tiles.clear();
        }
    }
}
