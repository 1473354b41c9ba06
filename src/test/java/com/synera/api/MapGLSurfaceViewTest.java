/*
 * Robolectric tests that feed MapGLSurfaceView synthetic touch events and zoom calls, then check
 * the renderer's Map (translate, scale, level, rotation) and the view's listeners. startMap gives
 * each test a fresh MapActivity. touch() builds every gesture and stamps its events from the time
 * field, so pauses are written as time += n, while await() polls in real time for changes that may
 * come after a call returns. The assertions pair level n with scale 1/2^(20 - n), starting at
 * level 10.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.synera.api.type.MapLocation;
import com.symetec.android.R;
import com.symetec.android.activity.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MapGLSurfaceViewTest {

    private MapGLSurfaceView view;
    private Map map;
    private long downTime;
    /**
     * Event clock that only touch() and explicit additions move, so a gap such as time += 300
     * stands for a pause without the test waiting.
     */
    private long time = SystemClock.uptimeMillis();

    @Before
    public void startMap() {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        view = (MapGLSurfaceView) activity.findViewById(R.id.map_view);
        map = view.getRenderer().map;
        // Hands the renderer the view's size directly, with no GL10, before any touch; the tap
        // tests take the view centre as the map centre.
        view.getRenderer().onSurfaceChanged(null, view.getWidth(), view.getHeight());
    }

    /** Sends one touch event with a pointer at each x, y pair, 10 ms after the previous one. */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 10;
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = time;
        }
        // Goes through the view's full touch path; the zeros and ones are meta and button state, x
        // and y precision, device id, edge flags and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Second finger going down: ACTION_POINTER_DOWN (5) with pointer index 1 in the bits from
     * ACTION_POINTER_INDEX_SHIFT (8), so 5 | 256 = 261; SECOND_UP is 6 | 256 = 262.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), then asserts once more, so a condition that
     * never comes true fails the test instead of hanging it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void dragPansWithTheFingerOnPlainAndRotatedMaps() {
        float x0 = map.xTranslate;
        float y0 = map.yTranslate;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 130);
        // The repeated MOVE at the same point, 300 ms on, leaves the finger still before it lifts,
        // unlike the fling test, which lifts mid-motion.
        time += 300;
        touch(MotionEvent.ACTION_MOVE, 150, 130);
        touch(MotionEvent.ACTION_UP, 150, 130);
        assertEquals(x0 + 50 / map.scale, map.xTranslate, 1);
        assertEquals(y0 - 30 / map.scale, map.yTranslate, 1);

        // With canRotate on and the map turned 90 degrees, the same 50, 30 px drag should add
        // -30/scale to x and -50/scale to y, on top of the first drag's change.
        map.canRotate = true;
        map.rotate(90, false);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 130);
        time += 300;
        touch(MotionEvent.ACTION_MOVE, 150, 130);
        touch(MotionEvent.ACTION_UP, 150, 130);
        assertEquals(x0 + 50 / map.scale - 30 / map.scale, map.xTranslate, 1);
        assertEquals(y0 - 30 / map.scale - 50 / map.scale, map.yTranslate, 1);
    }

    @Test
    public void flingKeepsPanningAfterTheFingerLiftsAndANewTouchStopsIt() throws Exception {
        // Each event moves the finger 40 px right, 10 ms after the last (4 px/ms), and it lifts
        // still moving.
        touch(MotionEvent.ACTION_DOWN, 20, 200);
        touch(MotionEvent.ACTION_MOVE, 60, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 140, 200);
        touch(MotionEvent.ACTION_UP, 180, 200);
        float lifted = map.xTranslate;
        await(() -> map.xTranslate > lifted + 100 / map.scale);
        touch(MotionEvent.ACTION_DOWN, 180, 200);
        // Only movement after this 50 ms wait counts; the next 100 ms must leave xTranslate
        // exactly unchanged.
        Thread.sleep(50);
        float stopped = map.xTranslate;
        Thread.sleep(100);
        assertEquals(stopped, map.xTranslate, 0);
    }

    @Test
    public void doubleTapZoomsInOneLevelAboutTheTappedPoint() throws Exception {
        float x0 = map.xTranslate;
        // Screen px from the view centre to the tap, negative left of centre; for a 480 px wide
        // view it is -180, and the assertion below expects xTranslate to grow by 180 * 1024 / 2 =
        // 92160.
        float offset = 60 - view.getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, 60, view.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, 60, view.getHeight() / 2f);
        time += 50;
        touch(MotionEvent.ACTION_DOWN, 60, view.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, 60, view.getHeight() / 2f);
        await(() -> map.zoomLevel == 11);
        // Awaited apart from the level, since the scale need not be exactly 1/512 yet when the
        // level first reads 11.
        await(() -> map.scale == 1.f / (1 << 9));
        // the point under the finger stays put: the centre moves half way towards it
        assertEquals(x0 - offset * 1024 / 2, map.xTranslate, 1);
    }

    @Test
    public void pinchZoomsByLevelAndRotatesWhereTheMapMayRotate() {
        map.canRotate = true;
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // The first MOVE spreads the fingers from 100 to 120 px; 20 px over a 300 px step gives
        // 1/1024 * (1 + 20/300) = 1/960, with the level still 10.
        touch(SECOND_DOWN, 100, 200, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 90, 200, 210, 200);
        assertEquals(10, map.zoomLevel);
        assertEquals(1.f / 1024 * (1 + 20f / 300), map.scale, 1e-7);
        touch(MotionEvent.ACTION_MOVE, 20, 200, 280, 200);
        assertEquals(11, map.zoomLevel);
        // Same 260 px spread about 150, 200, with the finger pair's line turned 30 degrees (cos 30
        // = 0.866, sin 30 = 0.5), so only the rotation should change.
        touch(MotionEvent.ACTION_MOVE, 150 - 130 * 0.866f, 200 + 130 * 0.5f, 150 + 130 * 0.866f, 200 - 130 * 0.5f);
        assertEquals(30, map.getRotate(), 0.5);
        touch(SECOND_UP, 150 - 130 * 0.866f, 200 + 130 * 0.5f, 150 + 130 * 0.866f, 200 - 130 * 0.5f);
        touch(MotionEvent.ACTION_UP, 40, 265);

        map.canRotate = false;
        // With rotation off, fingers 200 px apart that close to about 102 px and turn steeply keep
        // the first pinch's 30 degrees and bring the level from 11 back to 10.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(SECOND_DOWN, 100, 200, 300, 200);
        touch(MotionEvent.ACTION_MOVE, 190, 250, 210, 150);
        assertEquals(30, map.getRotate(), 0.5);
        assertEquals(10, map.zoomLevel);
    }

    @Test
    public void quickTwoFingerTapZoomsOutOneLevel() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(SECOND_DOWN, 100, 200, 200, 200);
        touch(SECOND_UP, 100, 200, 200, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        await(() -> map.zoomLevel == 9);
    }

    @Test
    public void zoomCallsAnimateToTheLevelAndRefuseBeyondTheLast() throws Exception {
        assertTrue(view.zoomIn());
        await(() -> map.zoomLevel == 11 && !map.isZooming);
        Thread.sleep(50);
        assertTrue(view.zoomOut());
        await(() -> map.zoomLevel == 10 && map.scale == 1.f / 1024);

        // Thread-safe list, read by the polling test while the zoom listener adds to it.
        List<Integer> finished = new CopyOnWriteArrayList<>();
        view.setZoom(14, finished::add);
        await(() -> finished.size() == 1);
        assertEquals(14, (int) finished.get(0));
        assertEquals(14, map.zoomLevel);
        view.setZoom(12, finished::add);
        await(() -> finished.size() == 2);
        assertEquals(12, (int) finished.get(1));

        Thread.sleep(50);
        assertTrue(view.zoomIn());
        Thread.sleep(40);
        // Cancelling a fling 40 ms into the zoom-in still lets the zoom settle at level 13, scale
        // 1/128.
        view.cancelUserFling();
        await(() -> !map.isZooming && map.zoomLevel == 13 && map.scale == 1.f / (1 << 7));

        map.setZoom(Map.MIN_LEVEL);
        assertFalse(view.zoomOut());
    }

    @Test
    public void smoothZoomZoomsUntilStoppedEvenWhenStartedTwice() throws Exception {
        view.startSmoothZoom(1);
        // Started twice before one stop: the check below fails if either start leaves zooming that
        // stopSmoothZoom does not end.
        view.startSmoothZoom(1);
        await(() -> map.scale > 1.f / 1024);
        view.stopSmoothZoom();
        Thread.sleep(50);
        float stopped = map.scale;
        Thread.sleep(200);
        assertEquals(stopped, map.scale, 0);
    }

    @Test
    public void renderModeListenerHearsTheModesATouchSets() throws Exception {
        List<Integer> modes = new CopyOnWriteArrayList<>();
        view.setRenderModeListener(modes::add);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The first mode is there by the time ACTION_DOWN returns; the second comes after
        // ACTION_UP, so it is awaited.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, (int) modes.get(0));
        touch(MotionEvent.ACTION_UP, 100, 100);
        await(() -> modes.size() == 2);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, (int) modes.get(1));
    }

    @Test
    public void singleTapAndLongPressReachTheMapAtThePointTouched() {
        List<MapLocation> clicks = new CopyOnWriteArrayList<>();
        List<MapLocation> longClicks = new CopyOnWriteArrayList<>();
        view.setListener(new IMapListener() {
            @Override
            public void onMapClick(MapLocation location) {
                clicks.add(location);
            }

            @Override
            public void onMapLongClick(MapLocation location) {
                longClicks.add(location);
            }
        });
        MapLocation centre = map.getLocation();
        // 100 px right of centre at scale 1/1024 is 102,400 world units; with 256 << 20 =
        // 268,435,456 units per 360 degrees, longitude grows by about 0.1373.
        touch(MotionEvent.ACTION_DOWN, view.getWidth() / 2f + 100, view.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, view.getWidth() / 2f + 100, view.getHeight() / 2f);
        assertEquals(1, clicks.size());
        assertEquals(centre.lon + 100 * 1024 * 360.0 / (256 << 20), clicks.get(0).lon, 1e-6);

        time += 1000;
        touch(MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        // The press is held with no ACTION_UP; idling the main looper for 3 s of its clock runs
        // the delayed messages due in that time, so the long press can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, longClicks.size());
        assertEquals(centre.lat, longClicks.get(0).lat, 1e-6);
    }

    @Test
    public void draggingAlongTheZoomBarEdgeZooms() {
        // Mode 2 with presses 5 px inside the right edge; a 100 px drag down along it is expected
        // to raise the level by one.
        map.zoomBarMode = 2;
        float edge = view.getWidth() - 5;
        touch(MotionEvent.ACTION_DOWN, edge, 100);
        touch(MotionEvent.ACTION_MOVE, edge, 200);
        assertEquals(11, map.zoomLevel);
        touch(MotionEvent.ACTION_UP, edge, 200);
    }
}
