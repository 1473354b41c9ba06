/*
 * Turns touch input into pans, zooms, tilts and rotations of the renderer's map, and runs
 * background threads that animate flings and zoom changes. onTouchEvent first passes each event to
 * a gesture detector for double tap, long press, single tap and fling, then handles down, move,
 * pointer down, pointer up and up itself. Along the way it records anchor points, spacing, angles
 * and start translations in fields that the animation threads also read and write. The pan-fling,
 * zoom-fling and one-level zoom threads lock the map while changing it and request a render each
 * frame, and the view switches to when-dirty rendering during gestures. When the renderer reports
 * the map ready, a saved JSON state, if present, is replayed onto it.
 */
package com.synera.api;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorFling;
import com.synera.api.type.CustomInterpolatorZoom;
import com.synera.api.type.MapLocation;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map view to show map (and other element) graphically. Its respond to event
 * (listener) from user (e.g. touch)
 * 
 */
public class MapGLSurfaceView extends GLSurfaceView implements ISetRenderMode, MapGlRenderer.IMapReadyListener,
        ZoomControlListener {

    /**
     * Thread that continues a pan after a fling, moving the map for up to 61 frames about 15 ms
     * apart. It writes the outer view's x, y, cos, sin and tmpRotate fields, which the touch
     * handler also uses on the UI thread.
     */
    class FlingingTask extends Thread {

        /**
         * Set by interrupt and checked before every frame, so the loop also stops when the
         * interrupt arrives while the thread is not sleeping.
         */
        private boolean cancel = false;
        private MapGlRenderer renderer;
        private float velocityX;
        private float velocityY;
        private CustomInterpolatorFling interpolator;

        public FlingingTask(MapGlRenderer renderer, float velocityX, float velocityY) {
            this.renderer = renderer;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            interpolator = new CustomInterpolatorFling();
        }

        @Override
        public void run() {
            // Raised on both the view and the renderer so that setRenderModeWhenNoAnimation and
            // the renderer both see that a fling is running.
            isFlinging = true;
            renderer.isFling = true;
            float ds = 100;

            // Velocity is divided by 100 and by the map scale to give a per-frame step in
            // translate units; for example 2000 px/s at scale 0.5 gives 2000 / 100 / 0.5 = 40
            // before interpolation.
            float stepX = (velocityX / ds) / renderer.map.scale;
            float stepY = (velocityY / ds) / renderer.map.scale;

            // The fraction i / 60 runs from 0 to 1 over the 61 frames, and each frame's step is
            // the full step times the interpolator's value at that fraction.
            for (int i = 0; i <= 60 && !cancel; i++) {
                synchronized (renderer.map) {
                    float factor = interpolator.getInterpolation(i / 60.f);

                    x = stepX * factor;
                    y = stepY * factor;

                    // The screen-to-map rotation comes from the camera when the camera can rotate;
                    // otherwise it is the map rotation plus 90.
                    if (renderer.map.isCanRotateCamera()) {
                        tmpRotate = renderer.getCameraRotate();
                    } else if (renderer.map.isCanRotate()) {
                        tmpRotate = renderer.map.getRotate() + 90;
                    } else {
                        tmpRotate = renderer.map.getRotate() + 90;
                    }

                    // At 90 degrees cos is 0 and sin is 1, so the general formula reduces to newX
                    // = xTranslate + x and newY = yTranslate - y, which the shorter branch
                    // computes directly.
                    if (tmpRotate != 90) {
                        cos = (float) Math.cos(tmpRotate * Math.PI / 180);
                        sin = (float) Math.sin(tmpRotate * Math.PI / 180);

                        // Rotates the screen-space step into map space; for example at 180 degrees
                        // (cos -1, sin 0) the translate moves by -y in X and -x in Y.
                        float newX = renderer.map.xTranslate + (y * cos + x * sin);
                        float newY = renderer.map.yTranslate + (x * cos - y * sin);

                        renderer.map.pan(newX, newY, false);

                    } else { // performance optimization
                        float newX = renderer.map.xTranslate + x;
                        float newY = renderer.map.yTranslate - y;
                        renderer.map.pan(newX, newY, false);
                    }
                }
                // The render request and the sleep happen outside the map lock, so the lock is
                // held only while the translate changes.
                requestRender("user flinging");
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    isFlinging = false;
                    renderer.isFling = false;
                    return;
                }
            }
            isFlinging = false;
            renderer.isFling = false;
            onPostExecute();
        }

        /**
         * Returns to continuous rendering only when no finger is down and no zoom animation is
         * running; otherwise the mode stays when-dirty.
         */
        private void onPostExecute() {
            if (!isTouching && !isZooming) {
                setRenderMode(RENDERMODE_CONTINUOUSLY);
            }
        }

        /**
         * Sets cancel and clears both fling flags before interrupting the thread, so loop exit and
         * flag reset do not depend on the thread being asleep.
         */
        @Override
        public void interrupt() {
            cancel = true;
            isFlinging = false;
            renderer.isFling = false;
            super.interrupt();
        }
    }

    /**
     * Gesture callbacks for the detector that onTouchEvent feeds with every event; a double tap is
     * only recorded here and is acted on at ACTION_UP.
     */
    class MapGestureDetector extends GestureDetector.SimpleOnGestureListener implements
            GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning false leaves the event unconsumed, so onTouchEvent goes on to its own
            // ACTION_DOWN handling.
            isDoubleTap = true;
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The long press goes straight to the map, followed by a single render request.
            renderer.map.longClickOnMap(e);
            renderer.requestRenderOnce("user long press");
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Turns the tap position about the map center by the map rotation before passing it to
            // clickOnMap. For example, with rotation 0 the sine is 0, so b, nx and ny are 0 and
            // the tap is unchanged.
            float rx = event.getX();
            float ry = event.getY();
            float centerX = renderer.map.getMapWidth() / 2;
            float centerY = renderer.map.getMapHeight() / 2;
            float dx = rx - centerX;
            float dy = ry - centerY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            float mapRotate = renderer.map.getRotate();
            // Below the center, dx and dy run from center to tap; above it they are flipped to run
            // from tap to center, so dy is non-negative in both branches for the atan.
            if (ry >= centerY) { // beneath center
                if (mapRotate != 180) {
                    // b is the chord that the rotation angle spans at the tap's distance: by the
                    // law of sines d * sin(r) / sin((180 - r) / 2) equals 2d * sin(r / 2), so d
                    // 100 and r 60 give b 100.
                    float offsetDegree = 90 - (float) Math.toDegrees(Math.atan(dx / dy));
                    float baseAngle = (float) ((180 - mapRotate) / 2.0);
                    float b = (float) ((float) (distance * Math.sin(Math.toRadians(mapRotate))) / Math.sin(Math
                            .toRadians(baseAngle)));
                    float mumTwo = baseAngle * 2;
                    float mumOne = 180 - offsetDegree - baseAngle;
                    // The chord is split into x and y parts along the angle offsetDegree -
                    // baseAngle, because 180 - (mumOne + mumTwo) simplifies to that.
                    float nx = (float) (b * Math.cos(Math.toRadians(180 - (mumOne + mumTwo))));
                    float ny = (float) (b * Math.sin(Math.toRadians(180 - (mumOne + mumTwo))));
                    rx = rx - nx;
                    ry = ry - ny;
                } else {
                    // At exactly 180 degrees the tap is mirrored through the center; with center
                    // (500, 500) a tap at (600, 700) becomes (400, 300).
                    rx = rx - 2 * dx;
                    ry = ry - 2 * dy;
                }
            } else { // on top of center
                dx = centerX - rx;
                dy = centerY - ry;
                if (mapRotate != 180) {
                    float offsetDegree = 90 - (float) Math.toDegrees(Math.atan(dx / dy));
                    float baseAngle = (float) ((180 - mapRotate) / 2.0);
                    float b = (float) ((float) (distance * Math.sin(Math.toRadians(mapRotate))) / Math.sin(Math
                            .toRadians(baseAngle)));
                    float mumTwo = baseAngle * 2;
                    float mumOne = 180 - offsetDegree - baseAngle;
                    float nx = (float) (b * Math.cos(Math.toRadians(180 - (mumOne + mumTwo))));
                    float ny = (float) (b * Math.sin(Math.toRadians(180 - (mumOne + mumTwo))));
                    rx = rx + nx;
                    ry = ry + ny;
                } else {
                    rx = rx + 2 * dx;
                    ry = ry + 2 * dy;
                }
            }
            // The event itself is moved, so clickOnMap and the super call both receive the
            // adjusted coordinates.
            event.setLocation(rx, ry);
            renderer.map.clickOnMap(event);
            return super.onSingleTapUp(event);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // While the map ignores touch or a tilt gesture is active, the fling is dropped and
            // continuous rendering is restored 100 ms later on the shared timer.
            if (renderer.map.isIgnoreTouch() || isTilt) {
                LDLog.d("Ignore fling");
                timer.schedule(new TimerTask() {
                    
                    @Override
                    public void run() {
                        setRenderMode(RENDERMODE_CONTINUOUSLY);
                    }
                }, 100);
                return false;
            }

            // ignore fling when tracking user (mode bit 1)
            if ((renderer.map.mode & 1) != 0 && zoombarMode == 0) {
                LDLog.d("Ignore fling gesture because user is in TRACK_USER mode.");
                setRenderMode(RENDERMODE_CONTINUOUSLY);
                return false;
            } else {
                // When-dirty mode means only the animation thread's render requests cause redraws
                // while it runs.
                setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                // A fling that started on a zoom bar becomes a zoom fling: the bottom bar (3) uses
                // horizontal velocity, while the side bars and mode 4 use vertical velocity.
                if (zoombarMode != 0) {
                    zoomAnimateTask = new ZoomFlingingTask(renderer, zoombarMode == 3 ? velocityX
                            : velocityY);
                    zoomAnimateTask.start();
                } else {
                    // A drag of a map target is not carried on as a pan fling.
                    if (!isDrag) {
                        animateTask = new FlingingTask(renderer, velocityX, velocityY);
                        animateTask.start();
                    }
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Thread that animates the scale toward the scale of a target zoom level, changing the map's
     * zoom level each time the scale leaves the current level's band, and then reports the final
     * level to the listener.
     */
    class SetZoomTask extends Thread {

        int targetZoomLevel;
        int currentZoomLevel;
        IZoomListener listener;
        Map map;
        boolean isZoomIn;
        boolean cancel;

        SetZoomTask(int nextZoomLevel, int currentZoomLevel, Map map, IZoomListener listener) {
            this.targetZoomLevel = nextZoomLevel;
            this.currentZoomLevel = currentZoomLevel;
            this.listener = listener;
            this.map = map;
            this.isZoomIn = targetZoomLevel > currentZoomLevel;
        }

        @Override
        public void run() {
            
            // The non-blocking tryAcquire decides whether this task may request renders; the
            // permit, if it was obtained, is released after the loop.
            boolean acquired = map.semaphoreManualRender.tryAcquire();
            
            // The scale of a level is 1 / 2^(20 - level); for example level 18 gives 0.25 and
            // level 20 gives 1.
            float finalScale =  1.f / (1 << (20 - targetZoomLevel));
            float diffScale = 0;
            float ds = 2.0f;
            // Runs until the scale reaches or passes the final scale in the direction of travel,
            // or until the task is cancelled.
            while (((isZoomIn && renderer.map.scale < finalScale) || (!isZoomIn && renderer.map.scale > finalScale) ) && !cancel ) {
                // diffScale grows by 2 in magnitude each frame, so the steps speed up: frame n
                // moves the scale by 2n / (zoomStep / scale).
                if (isZoomIn)
                    diffScale += ds;
                else
                    diffScale -= ds;
                // Within a level the scale stays between base * sqrt2 / 2 and base * sqrt2. At
                // level 18 (base 0.25) that band is about 0.177 to 0.354. Crossing the top moves
                // to level 19 and sets the scale to 0.5 * 0.707, about 0.354, so the visible size
                // is continuous.
                if (diffScale > 0) {
                    if ((renderer.map.scale + diffScale
                            / (renderer.map.zoomStep / renderer.map.scale)) < (1.f / (1 << (20 - renderer.map.zoomLevel)))
                            * pointToChangeLevel) {

                        renderer.map.scale(renderer.map.scale
                                + diffScale
                                / (renderer.map.zoomStep / renderer.map.scale));
                    } else {
                        if (renderer.map._zoomIn(false)) {
                            renderer.map.scale((1.f / (1 << (20 - renderer.map.zoomLevel)))
                                    * (float) (pointToChangeLevel / 2.0));
                        }
                    }
                } else {
                    // Subtracting the negated negative diffScale adds a negative step. Falling
                    // below the lower bound moves down one level and sets that level's base times
                    // sqrt2; from level 18 to 17 this is 0.125 * 1.414, about 0.177, which matches
                    // the old lower bound.
                    if ((renderer.map.scale + diffScale
                            / (renderer.map.zoomStep / renderer.map.scale)) > (1.f / (1 << (20 - renderer.map.zoomLevel)))
                            * pointToChangeLevel / 2.0) {
                        renderer.map.scale(renderer.map.scale
                                - -diffScale
                                / (renderer.map.zoomStep / renderer.map.scale));
                    } else {
                        if (renderer.map._zoomOut(false)) {
                            renderer.map.scale((1.f / (1 << (20 - renderer.map.zoomLevel)))
                                    * (float) pointToChangeLevel);
                        }
                    }
                }
                
                // Render requests are made only when the semaphore permit was obtained.
                if(acquired)
                    requestRender("set zoom animation");
                
                // Any exception from the sleep is swallowed; the cancel flag, not the interrupt,
                // is what ends the loop.
                try {
                    Thread.sleep(16);
                } catch (Exception e) { }
            }
            
            // The listener receives the map's zoom level when the loop ends, including when it
            // ends early through cancel.
            if (listener != null)
                listener.finishZoomAnimation(renderer.map.zoomLevel);
            
            if(acquired)
                map.semaphoreManualRender.release();
            
            
            // One render is requested now and another 500 ms later on a new Timer, whether or not
            // the permit was obtained.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                requestRender("after set zoom animation");                    
                }
            }, 500);
            requestRender("after set zoom animation");
            
        }

        /**
         * The loop checks cancel once per frame, so the task stops after at most one more step.
         */
        @Override
        public void interrupt() {
            cancel = true;
            super.interrupt();
        }

    }

    /**
     * Thread that continues a zoom-bar drag as a fading zoom over 61 frames about 15 ms apart.
     * Each frame it writes the outer diffDistance field and runs performPinchZoom under the map
     * lock.
     */
    class ZoomFlingingTask extends Thread {

        private boolean cancel = false;
        private MapGlRenderer renderer;
        private float velocity;
        private CustomInterpolatorFling interpolator;

        public ZoomFlingingTask(MapGlRenderer renderer, float velocity) {
            this.renderer = renderer;
            this.velocity = velocity;
            interpolator = new CustomInterpolatorFling();
        }

        @Override
        public void run() {
            isFlinging = true;
            renderer.isFling = true;
            float ds = 100;

            // For example, 1500 px/s gives 15 per frame before the interpolator factor; a positive
            // value zooms in and a negative value zooms out in performPinchZoom.
            float velocityY = velocity / ds;

            for (int i = 0; i <= 60 && !cancel; i++) {
                synchronized (renderer.map) {
                    float factor = interpolator.getInterpolation(i / 60.f);
                    // diffDistance is shared with the touch handler, which also uses it for pinch
                    // spacing; ACTION_DOWN and ACTION_POINTER_DOWN interrupt this task.
                    diffDistance = (velocityY) * factor;
                    performPinchZoom();
                }
                requestRender("user zoom flinging");
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    isFlinging = false;
                    renderer.isFling = false;
                    return;
                }
            }
            isFlinging = false;
            renderer.isFling = false;
            onPostExecute();
        }

        private void onPostExecute() {
            if (!isTouching && !isZooming) {
                setRenderMode(RENDERMODE_CONTINUOUSLY);
            }
        }

        @Override
        public void interrupt() {
            cancel = true;
            isFlinging = false;
            renderer.isFling = false;
            super.interrupt();
        }
    }

    /**
     * Thread that animates a zoom of exactly one level in or out over 16 frames about 10 ms apart.
     * Outside user-tracking mode it keeps the focus point fixed on screen.
     */
    class ZoomingTask extends Thread {

        private boolean cancel = false;
        private MapGlRenderer renderer;
        private boolean isZoomIn;
        private float diffScale;
        private CustomInterpolatorZoom interpolator;
        private float currentScale;
        private float x;
        private float y;

        public ZoomingTask(MapGlRenderer renderer, boolean isZoomIn, MotionEvent e) {
            this.renderer = renderer;
            this.isZoomIn = isZoomIn;
            // Target scale of the next or previous level; from level 15 zooming in, the target is
            // 1 / 2^4 = 0.0625, and from a current scale of 0.03125 diffScale is 0.03125.
            float endScale = 1.f / (1 << (20 - (isZoomIn ? renderer.map.zoomLevel + 1
                    : renderer.map.zoomLevel - 1)));
            currentScale = renderer.map.scale;
            diffScale = endScale - currentScale;

            // The focus is an offset from the view center: zero for a null event (button zoom),
            // the midpoint for a two-finger event, and otherwise the touch point.
            if (e == null) {
                x = 0;
                y = 0;
            } else if (e.getPointerCount() == 2) {
                //pinch zoom
                x = ((e.getX(0) + e.getX(1)) / 2) - getWidth() / 2;
                y = ((e.getY(0) + e.getY(1)) / 2) - getHeight() / 2;
            } else {
                x = e.getX() - getWidth() / 2;
                y = e.getY() - getHeight() / 2;
            }
            interpolator = new CustomInterpolatorZoom();
        }

        @Override
        public void run() {
            // The map's own isZooming flag is separate from the view's isZooming field; the map's
            // flag is raised only while the frames run.
            renderer.map.isZooming = true;

            for (int i = 0; i <= 15 && !cancel; i++) {

                float newX = 0;
                float newY = 0;

                // The map is panned by the focus offset at the old scale, then scaled, then panned
                // back by the offset at the new scale, giving a net translate change of x *
                // (1/newScale - 1/oldScale). For example, 100 px at scale 0.5 to 1 gives -100.
                if ((renderer.map.mode & 1) == 0) {
                    newX = renderer.map.xTranslate - x / renderer.map.scale;
                    newY = renderer.map.yTranslate + y / renderer.map.scale;
                }

                synchronized (renderer.map) {
                    if ((renderer.map.mode & 1) == 0) {
                        renderer.map.pan(newX, newY, false);
                    }
                    
                    // The fraction i / 15 runs from 0 to 1 over the 16 frames, and the
                    // interpolator shapes how diffScale is spread across them.
                    renderer.map.scale(currentScale
                            + interpolator.getInterpolation(i / 15.f) * diffScale);
                    
                    newX = renderer.map.xTranslate + x / renderer.map.scale;
                    newY = renderer.map.yTranslate - y / renderer.map.scale;
                    if ((renderer.map.mode & 1) == 0) {
                        renderer.map.pan(newX, newY, false);
                    }
                }
                requestRender("zooming task");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            renderer.map.isZooming = false;
            onPostExecute();
        }

        /**
         * Clears the view's isZooming under the same lock used by zoomInWithAnimation and
         * zoomOutWithAnimation, then commits the one-level change through the map's zoomIn or
         * zoomOut.
         */
        protected void onPostExecute() {
            synchronized (zoomingLockObj) {
                isZooming = false;
            }
            if (isZoomIn)
                renderer.map.zoomIn(false);
            else
                renderer.map.zoomOut(false);
            // Continuous rendering resumes only when no finger is down and no fling is running.
            if(!isTouching && !isFlinging){
                setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                renderer.map.requestContinuously();
            }
            
        }

        /**
         * Clears the view's isZooming without taking zoomingLockObj, so a new zoom can be started
         * as soon as the cancel is requested.
         */
        @Override
        public void interrupt() {
            cancel = true;
            isZooming = false;
            super.interrupt();
        }
    }

    public static final int GOOGLE_ZOOM_MSEC = 500;
    /**
     * Width factor of a zoom level's scale band: a level spans base * sqrt2 / 2 up to base *
     * sqrt2, so the bands of neighbouring levels meet. The field is static and mutable, so any
     * change affects every view.
     */
    public static double pointToChangeLevel = Math.sqrt(2);
    
    /**
     * Position of the first finger at ACTION_DOWN; zoom-bar moves measure their total travel from
     * this point.
     */
    private PointF point0;
    /**
     * Reference point for single-finger moves. Pans stay relative to it, and it is moved after
     * each applied zoom-bar step, after an ignoreOnce re-base and by the delayed allowPanTask.
     */
    private PointF point1;
    // for two pointer gesture
    private PointF center;
    /**
     * Two-finger midpoint at pointer down, used by the tilt test to measure midpoint drift over
     * the whole gesture; center, by contrast, holds the previous move's midpoint.
     */
    private PointF startCenter;
    /**
     * Holds different things in different paths: in two-finger moves it keeps the previous spacing
     * between events and briefly their difference, while zoom-bar moves, zoom flings and smooth
     * zoom set it directly as the zoom amount for performPinchZoom.
     */
    private float diffDistance;
    /**
     * Finger spacing at pointer down; the tilt test and the two-finger-tap zoom-out compare later
     * spacings against it.
     */
    private float baseDistance;
    /**
     * Finger-line angle at pointer down; rotation applies the change from this angle to angleBase,
     * the map rotation captured at the same moment.
     */
    private float angle;
    private float angleBase;
    /**
     * Scratch values written both on the UI thread and by FlingingTask.
     */
    private float x;
    private float y;
    private float cos;
    private float sin;
    /**
     * Translate at the start of a single-finger pan; each move pans to this value plus the total
     * movement since point1, not incrementally.
     */
    private float startPanX;
    private float startPanY;
    /**
     * True from ACTION_DOWN or ACTION_POINTER_DOWN until ACTION_UP; it holds off continuous
     * rendering in the animation tasks.
     */
    private boolean isTouching;
    private FlingingTask animateTask;
    private ZoomingTask animateTaskZoom;
    private ZoomFlingingTask zoomAnimateTask;
    private SetZoomTask setZoomAnimationTask;
    private Bundle savedState;
    private Context context;
    /**
     * Armed at pointer down and cleared once the spacing moves more than 20 px from baseDistance;
     * while armed, a pointer up within 100 ms of the second finger's down zooms out.
     */
    private boolean doTwoPinchZoomOut;
    private long twoPointerDownTimestamp;
    private float tmpRotate;
    private float tmpSpacing;
    private IRenderModeListener renderModeListener;
    private boolean isTilt;
    private float startTilt;

    /**
     * Camera rotation computed during a two-finger move from cameraAngleBase (the camera rotation
     * at pointer down) and cameraAngle (the finger-line angle at pointer down).
     */
    private float newCameraAngle;
    private float cameraAngleBase;
    private float cameraAngle;
    /**
     * Once a two-finger move fails the tilt test, tilting stays off for the rest of that gesture
     * and the move pans instead.
     */
    private boolean alreadyOutOfSetTilt;
    /**
     * Guards the check-and-set of isZooming so that two animated zooms cannot start together.
     */
    private Object zoomingLockObj = new Object();
    /**
     * Pending task that re-enables panning in user-tracking mode; it is cancelled before each
     * reschedule so only the latest one fires.
     */
    private TimerTask allowPanTask;
    /**
     * Shared Timer whose single background thread runs the delayed tasks here one after another,
     * off the UI thread.
     */
    private Timer timer;
    /**
     * False during the user-tracking delay after a down or a pointer up; single-finger moves do
     * not pan while it is false.
     */
    private boolean allowPan = true;
    /**
     * Delay in ms after a pinch in user-tracking mode before panning resumes; ACTION_DOWN waits
     * only half of it.
     */
    private long delayAfterPinchInTrackUserMode = 300;
    private int vWidth = -1;
    private int vHeight = -1;
    private float diffX;
    private float diffY;
    private float panX;
    private float panY;
    /**
     * Zoom bar in use for the current touch: 0 none, 1 left edge, 2 right edge, 3 bottom edge, 4 a
     * second down soon after and near the previous one. Set at ACTION_DOWN.
     */
    private int zoombarMode = 0;
    /**
     * Time and place of the previous ACTION_DOWN, used to detect the quick repeat touch of
     * zoom-bar mode 4.
     */
    private long lastActionDownTimestamp = 0;
    private PointF lastActionDownPoint = new PointF();
    /**
     * Whether the map reported the down as landing on a draggable target; if so, single-finger
     * moves drag that target instead of panning.
     */
    private boolean isDrag = false;
    /**
     * Two-finger midpoint movement since the previous event, in map units and rotated into map
     * axes.
     */
    private float dx;
    private float dy;
    /**
     * Animation state flags read by setRenderModeWhenNoAnimation and the tasks' onPostExecute
     * methods.
     */
    private boolean isFlinging;
    private boolean isZooming;
    protected boolean cancelUserFling;
    /**
     * Set by the detector and handled at ACTION_UP; it is cleared when a zoom-bar step or
     * performPinchZoom(float) changes the zoom first.
     */
    private boolean isDoubleTap;
    
    /**
     * Set at pointer up and by allowPanTask; the next single-finger move re-bases point1 and the
     * start translate instead of panning, so lifting one finger of a pinch does not make the map
     * jump.
     */
    boolean ignoreOnce;
    private GestureDetectorCompat mDetector;
    private MapGlRenderer renderer;
    
    public MapGLSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public MapGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    /**
     * Forwards the map listener to the renderer, which the constructors create through init.
     */
    public void setListener(IMapListener mapListener) {
        renderer.setListener(mapListener);
    }

    /**
     * GLSurfaceView needs the client version and config chooser set before setRenderer, and the
     * render mode only after it, so this order must be kept. The renderer receives this view three
     * times; the points start at (-1, -1) until a touch sets them.
     */
    private void init(Context context) {
        setEGLContextClientVersion(2);
        setEGLConfigChooser();
        renderer = new MapGlRenderer(context, this, this, this);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        timer = new Timer();
        point0 = new PointF(-1, -1);
        point1 = new PointF(-1, -1);
        center = new PointF(-1, -1);
        startCenter = new PointF(-1, -1);

        mDetector = new GestureDetectorCompat(context, new MapGestureDetector());
    }

    /**
     * Asks for an RGBA 8888 surface with a 16-bit depth buffer and no stencil buffer; if that
     * throws, it falls back to the default chooser with a depth buffer, and a second failure is
     * only printed.
     */
    private void setEGLConfigChooser() {
        try {
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                setEGLConfigChooser(true);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Resets the scale to the base of the current level; for example level 16 gives 1 / 2^4 =
     * 0.0625.
     */
    protected void scaleToDefaule() {
        synchronized (renderer.map) {
            renderer.map.scale(1.f / (1 << (20 - renderer.map.zoomLevel)));
        }
    }

    /**
     * Every mode change in this class passes through here, including from timer and animation
     * threads, so the listener is told before the view switches mode.
     */
    public void setRenderMode(int renderMode) {
        if (renderModeListener != null)
            renderModeListener.onRenderModeChanged(renderMode);
        super.setRenderMode(renderMode);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Returns false only when there is no renderer or map yet; otherwise every event is consumed.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        if (renderer == null || renderer.map == null) {
            return false;
        }

        // With touch disabled, events are consumed but ignored, so nothing below receives them.
        if (!renderer.map.enableTouch) {
            return true;
        }

        // Events the detector consumes skip the manual handling; onDoubleTap returns false, so a
        // double-tap down still runs the code below.
        if (mDetector.onTouchEvent(event)) {
            return true;
        }

        // A new touch takes over from any animation: all three animation threads and the map's own
        // animation are stopped, and rendering becomes when-dirty.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            isTouching = true;
            renderer.isTouch = isTouching;
            isTilt = false;
            // Keeps a scrolling parent from stealing the gesture unless the map sits inside a
            // drawer.
            if (getParent() != null && !renderer.map.isDrawerChild()) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            if (animateTask != null && animateTask.isAlive()) {
                animateTask.interrupt();
            }
            if (zoomAnimateTask != null && zoomAnimateTask.isAlive()) {
                zoomAnimateTask.interrupt();
            }
            if (setZoomAnimationTask != null && setZoomAnimationTask.isAlive()) {
                setZoomAnimationTask.interrupt();
            }
            renderer.map.cancelAnimation();

            // Edge strips for zoom bars: the right bar is the last 8 percent of the width (x > 920
            // on a 1000 px map), the left bar the first 8 percent and the bottom bar the last 15
            // percent of the height.
            boolean isHandleZoombar = false;
            if (renderer.map.getZoomBarMode() == 2) { // right edge
                isHandleZoombar = event.getX() > (renderer.map.getMapWidth() * .92);
            } else if (renderer.map.getZoomBarMode() == 1) { // left edge
                isHandleZoombar = event.getX() < (renderer.map.getMapWidth() * .08);
            } else if (renderer.map.getZoomBarMode() == 3) { // bottom edge
                isHandleZoombar = event.getY() > (renderer.map.getMapHeight() * .85);
            }

            // could be tracking user and pinch zoom and move immediately
            if ((renderer.map.mode & 1) != 0 && !isHandleZoombar) {
                if (allowPanTask != null) {
                    allowPanTask.cancel();
                }
                final float downX = event.getX();
                final float downY = event.getY();
                allowPanTask = new TimerTask() {

                    @Override
                    public void run() {
                        point1.set(downX, downY);
                        startPanX = renderer.map.xTranslate;
                        startPanY = renderer.map.yTranslate;
                        ignoreOnce = true;
                        allowPan = true;
                    }
                };

                point1.set(event.getX(), event.getY());
                allowPan = false;
                timer.schedule(allowPanTask, delayAfterPinchInTrackUserMode / 2);
            } else { // user could move immediately
                point0.set(event.getX(), event.getY());
                point1.set(event.getX(), event.getY());
                startPanX = renderer.map.xTranslate;
                startPanY = renderer.map.yTranslate;
            }

            // zoombarMode uses point1, which both branches above set to the down position, so it
            // matches isHandleZoombar for modes 1 to 3.
            if (renderer.map.getZoomBarMode() == 2) {
                if (point1.x > renderer.map.getMapWidth() * (.92)) {
                    zoombarMode = 2;
                } else {
                    zoombarMode = 0;
                }
            } else if (renderer.map.getZoomBarMode() == 1) {
                if (point1.x < renderer.map.getMapWidth() * (.08)) {
                    zoombarMode = 1;
                } else {
                    zoombarMode = 0;
                }
            } else if (renderer.map.getZoomBarMode() == 3) {
                if (point1.y > renderer.map.getMapHeight() * (.85)) {
                    zoombarMode = 3;
                } else {
                    zoombarMode = 0;
                }
            } else if (renderer.map.getZoomBarMode() == 4) {
                // Mode 4 needs this down within 500 ms of the previous one and within 150 px of it
                // on both axes.
                if (System.currentTimeMillis() - lastActionDownTimestamp < 500
                        && Math.abs(lastActionDownPoint.x - event.getX()) < 150
                        && Math.abs(lastActionDownPoint.y - event.getY()) < 150) {
                    zoombarMode = 4;
                } else {
                    zoombarMode = 0;
                }

            } else {
                zoombarMode = 0;
            }

            // The timestamp and point are stored after the mode 4 test, so that test always
            // compares against the previous down.
            isDrag = renderer.map.isTouchDragTarget(event);
            lastActionDownTimestamp = System.currentTimeMillis();
            lastActionDownPoint.set(event.getX(), event.getY());

        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // While the map ignores touch, moves are consumed with no render request.
            if (renderer.map.isIgnoreTouch()) {
                LDLog.d("Ignore touch");
                return true;
            }

            if (getParent() != null && !renderer.map.isDrawerChild()) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (event.getPointerCount() == 1) {
                // point1 stays fixed while panning, so diffX and diffY are the total movement
                // since the pan was based, and the pan below is absolute from startPanX and
                // startPanY.
                diffX = event.getX() - point1.x;
                diffY = event.getY() - point1.y;

                if (!ignoreOnce && allowPan) { // pan map
                    synchronized (renderer.map) {
                        if (zoombarMode == 0) {
                            // Pixels are divided by the scale to give map units; for example 50 px
                            // at scale 0.25 moves the translate by 200.
                            x = (diffX) / renderer.map.scale;
                            y = (diffY) / renderer.map.scale;

                            if (renderer.map.isCanRotateCamera()) {
                                tmpRotate = renderer.getCameraRotate();
                            } else if (renderer.map.isCanRotate()) {
                                tmpRotate = renderer.map.rotate + 90;
                            } else {
                                tmpRotate = renderer.map.rotate + 90;
                            }

                            // When dragging a target, the target's start location is converted to
                            // a translate and offset by the finger movement, with the same signs
                            // as the matching pan branch.
                            if (tmpRotate == 90 && isDrag && renderer.map.dragStart != null) {
                                PointF result = Map
                                        .mapLocationToTranslate(renderer.map.dragStart);
                                renderer.map.drag(result.x - x, result.y + y);

                            } else if (tmpRotate == 90) { // performance
                                // optimization
                                renderer.map.pan(startPanX + x, startPanY - y, true);
                            } else {

                                // Same rotation of screen movement into map axes as in
                                // FlingingTask, applied to the total movement from the start
                                // translate.
                                cos = (float) Math.cos(Math.toRadians(tmpRotate));
                                sin = (float) Math.sin(Math.toRadians(tmpRotate));

                                if (isDrag && renderer.map.dragStart != null) {
                                    PointF result = Map
                                            .mapLocationToTranslate(renderer.map.dragStart);

                                    renderer.map.drag(result.x + (y * cos + x * sin),
                                            result.y + (x * cos - y * sin));
                                } else {
                                    float newX = startPanX
                                            + (y * cos + x * sin);
                                    float newY = startPanY
                                            + (x * cos - y * sin);

                                    renderer.map.pan(newX, newY, true);
                                }

                            }

                        } else {
                            // The totals come from point0 and decide whether the drag has started;
                            // the diffs come from point1 and are the amount applied. Both are
                            // doubled.
                            float totalX = event.getX() - point0.x;
                            float totalY = event.getY() - point0.y;
                            // distance moved along the zoom bar since touch down
                            float totalDistance = 0;

                            switch (zoombarMode) {
                            case 1:
                            case 2:
                            case 4:
                                diffDistance = diffY * 2;
                                totalDistance = totalY * 2;
                                break;
                            case 3:
                                diffDistance = diffX * 2;
                                totalDistance = totalX * 2;
                                break;
                            }
                            // No zoom happens until the finger has travelled more than 25 px along
                            // the bar (50 after doubling); after each step point1 moves, so the
                            // next diff is only new movement. A downward drag on a side bar gives
                            // a positive value and zooms in.
                            if (Math.abs(totalDistance) > 50) {
                                performPinchZoom();
                                point1.set(event.getX(), event.getY());
                                isDoubleTap = false; // no double tap if zoom with
                                // zoom bar
                            }
                        }
                    }
                } else { // allow pan twice
                    // The first move after ignoreOnce only re-bases point1 and the start
                    // translate, and only once panning is allowed, so the following move pans
                    // smoothly from here.
                    if (allowPan) {
                        LDLog.v("Ignore once but allow pan");
                        point1.set(event.getX(), event.getY());
                        startPanX = renderer.map.xTranslate;
                        startPanY = renderer.map.yTranslate;
                        ignoreOnce = false;
                    }
                }
            } else if (event.getPointerCount() == 2) {
                // Two-finger moves change translate, tilt, scale and rotation together while
                // holding the map lock.
                synchronized (renderer.map) {
                    if ((renderer.map.mode & 1) == 0) {
                        // Midpoint movement since the previous event in map units; unlike a
                        // single-finger pan, this pan is added to the current translate.
                        x = (((event.getX(1) + event.getX(0)) / 2) - center.x)
                                / renderer.map.scale;
                        y = (((event.getY(1) + event.getY(0)) / 2) - center.y)
                                / renderer.map.scale;

                        if (renderer.map.isCanRotateCamera()) {
                            tmpRotate = renderer.getCameraRotate();
                        } else if (renderer.map.isCanRotate()) {
                            tmpRotate = renderer.map.getRotate() + 90;
                        } else {
                            tmpRotate = renderer.map.getRotate() + 90;
                        }

                        if (tmpRotate != 90) {
                            cos = (float) Math.cos(tmpRotate * Math.PI / 180);
                            sin = (float) Math.sin(tmpRotate * Math.PI / 180);

                            dx = (y * cos + x * sin);
                            dy = (x * cos - y * sin);
                        } else {
                            dx = x;
                            dy = -y;
                        }

                        // A tilt is recognised while the finger line is near horizontal (within 20
                        // degrees of 0 or 180), the midpoint drifts under 100 px sideways, the
                        // line turns under 10 degrees and the spacing changes by at most 100 px.
                        if (renderer.map.canTilt && !alreadyOutOfSetTilt) {
                            float panx = (((event.getX(1) + event.getX(0)) / 2) - startCenter.x);
                            float pany = (((event.getY(1) + event.getY(0)) / 2) - startCenter.y);

                            boolean angleCenterSpecific = (cameraAngle > 0 && cameraAngle < 20)
                                    || (cameraAngle > 340 && cameraAngle < 360)
                                    || (cameraAngle > 160 && cameraAngle < 200);
                            boolean panxSpecific = (Math.abs(panx) < 100);
                            boolean angleChangeSpecific = (Math.abs(getAngle(event)
                                    - cameraAngle) < 10);
                            boolean spaceChangeSpecific = (Math.abs((spacing(event) - baseDistance)) > 100);
                            if (angleCenterSpecific && panxSpecific && angleChangeSpecific
                                    && !spaceChangeSpecific) {
                                // Vertical midpoint movement sets the tilt: moving 200 px up (pany
                                // -200) adds 20 to startTilt, and values outside 0 to MAX_TILT are
                                // ignored.
                                float v = (float) (startTilt - pany / 10.0);
                                if (v >= 0 && v <= Map.MAX_TILT) {
                                    renderer.map.tilt = v;
                                    isTilt = true;
                                }
                            } else {
                                renderer.map.pan(renderer.map.xTranslate + dx,
                                        renderer.map.yTranslate + dy, true);
                                isTilt = false;
                                alreadyOutOfSetTilt = true;
                            }

                        } else {
                            renderer.map.pan(renderer.map.xTranslate + dx,
                                    renderer.map.yTranslate + dy, true);
                            isTilt = false;
                        }
                    }

                    // diffDistance holds the previous spacing, so subtracting gives this event's
                    // change (300 to 320 px gives 20). After the zoom it is set back to the
                    // spacing for the next event, so this order must be kept.
                    tmpSpacing = spacing(event);
                    diffDistance = tmpSpacing - diffDistance;

                    if (Math.abs((tmpSpacing - baseDistance)) > 20) {
                        doTwoPinchZoomOut = false;
                    }
                    // performPinchZoom still focuses on the previous midpoint, because center is
                    // only updated after it.
                    performPinchZoom();
                    diffDistance = tmpSpacing;

                    center.set(((event.getX(1) + event.getX(0)) / 2),
                            ((event.getY(1) + event.getY(0)) / 2));

                    if (renderer.map.canRotate) {
                        // The map rotation becomes its value at pointer down plus the finger-line
                        // turn, modulo 360; base 30 with fingers turning from 45 to 75 degrees
                        // gives 60.
                        renderer.map.rotate((angleBase + (getAngle(event) - angle)) % 360, false);
                    } else if (renderer.map.canRotateCamera) {
                        // Camera angles within 3 degrees of 90 (or of -270) snap to 90, and the
                        // scale bar and cross sign are drawn only at exactly 90.
                        newCameraAngle = (cameraAngleBase + (getAngle(event) - cameraAngle)) % 360;
                        if ((newCameraAngle > 87 && newCameraAngle < 93)
                                || (newCameraAngle > -273 && newCameraAngle < -267)) {
                            newCameraAngle = 90;
                        }
                        renderer.setCameraRotate(newCameraAngle);
                        
                        // The up vector is (-cos a, sin a, 0), which is about (0, 1, 0) at 90
                        // degrees.
                        renderer.setLookAtUp(
                                (float) -Math.cos(newCameraAngle * Math.PI / 180),
                                (float) Math.sin(newCameraAngle * Math.PI / 180), 0);
                        
                        if (renderer.getCameraRotate() != 90) {
                            renderer.map.setDrawScaleBar(false);
                            renderer.map.setDrawCrossSign(false);
                        } else {
                            renderer.map.setDrawScaleBar(true);
                            renderer.map.setDrawCrossSign(true);
                        }
                    }
                }
            }

        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {

            if (getParent() != null && !renderer.map.isDrawerChild()) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            isTouching = true;

            renderer.isTouch = isTouching;
            isTilt = false;

            // Baselines for the new multi-finger gesture: spacing, midpoints, translate, tilt,
            // camera and map rotation, and finger-line angle, all measured from pointers 0 and 1.
            baseDistance = diffDistance = spacing(event);
            center.set(((event.getX(1) + event.getX(0)) / 2), ((event.getY(1) + event.getY(0)) / 2));
            startCenter.set(((event.getX(1) + event.getX(0)) / 2),
                    ((event.getY(1) + event.getY(0)) / 2));

            startPanX = renderer.map.xTranslate;
            startPanY = renderer.map.yTranslate;
            startTilt = renderer.map.tilt;
            cameraAngleBase = renderer.getCameraRotate();
            angleBase = renderer.map.getRotate();
            angle = getAngle(event);
            cameraAngle = angle;
            alreadyOutOfSetTilt = false;

            // Pan and zoom flings are stopped so they do not fight the pinch; a running one-level
            // zoom keeps going.
            if (animateTask != null && animateTask.isAlive()) {
                animateTask.interrupt();
            }
            if (zoomAnimateTask != null && zoomAnimateTask.isAlive()) {
                zoomAnimateTask.interrupt();
            }
            // The quick-tap timer starts only when this down makes exactly two pointers.
            doTwoPinchZoomOut = true;
            if (event.getPointerCount() == 2) {
                twoPointerDownTimestamp = System.currentTimeMillis();
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {

            // The parent may intercept again unless the map is in a drawer or never allows it.
            if (getParent() != null && !renderer.map.isDrawerChild()
                    && !renderer.map.isNeverAllowParentInterceptTouchEvent()) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }

            // The finger that remains must re-base before panning, otherwise the single-finger
            // move would apply the pinch's accumulated movement.
            ignoreOnce = true;

            // In user-tracking mode, panning is held off for the full delay after a pinch.
            if ((renderer.map.mode & 1) != 0) {
                if (allowPanTask != null) {
                    allowPanTask.cancel();
                }
                allowPanTask = new TimerTask() {

                    @Override
                    public void run() {
                        allowPan = true;
                    }
                };
                allowPan = false;
                timer.schedule(allowPanTask, delayAfterPinchInTrackUserMode);
            }
            // The pointer count still includes the finger being lifted, so two means the second
            // finger is lifting; under 100 ms with the spacing kept within 20 px counts as a
            // two-finger tap.
            long elapsedTimePinch = System.currentTimeMillis() - twoPointerDownTimestamp;
            if (event.getPointerCount() == 2 && elapsedTimePinch < 100 && doTwoPinchZoomOut) {
                // a quick two-finger tap zooms out
                zoomOutWithAnimation(event);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {

            try {
                // Failures while releasing the parent's intercept are only printed, so the up
                // handling below still runs.
                if (getParent() != null && !renderer.map.isDrawerChild()
                        && !renderer.map.isNeverAllowParentInterceptTouchEvent()) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            isTouching = false;
            renderer.isTouch = isTouching;
            // Continuous rendering resumes after 100 ms unless the pan fling or the one-level zoom
            // thread is still alive.
            timer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                    if ((animateTask == null || !animateTask.isAlive())
                            && (animateTaskZoom == null || !animateTaskZoom.isAlive())) {
                        setRenderMode(RENDERMODE_CONTINUOUSLY);
                    }
                }
            }, 100);
            if (isDoubleTap) {
                isDoubleTap = false;
                // The map gets the double tap first; only if it does not handle it does the view
                // zoom in one level around the tap, and at maximum zoom the method returns false
                // without requesting a render.
                if (!renderer.map.doubleClickMap(event)) {

                    if (animateTaskZoom != null) {
                        animateTaskZoom.interrupt();
                    }

                    if (renderer.map.canZoomIn()) {
                        animateTaskZoom = new ZoomingTask(renderer, true, event);
                        animateTaskZoom.start();
                    } else {
                        return false;
                    }
                }
                setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        }

        // Every event that reaches here requests one frame, because the view is usually in
        // when-dirty mode during touch.
        requestRender("user touch event");
        return true;

    }

    /**
     * Timer that drives smooth zooming; a new one is made for each start.
     */
    Timer zoomTime;

    /**
     * Ticks every 10 ms after a 100 ms wait; startZoomDiff starts from 0 for each run.
     */
    public void startSmoothZoom(float rate) {
        startZoomDiff = 0;
        if (zoomTime != null)
            zoomTime.cancel();
        zoomTime = new Timer();
        zoomTime.scheduleAtFixedRate(new ZoomTask(rate), 100, 10);
    }

    private boolean isSmoothZoom = false;

    /**
     * Each tick adds rate per 10 ms elapsed to startZoomDiff and applies the running total, so the
     * zoom per tick grows over time; the first tick only records the start time.
     */
    class ZoomTask extends TimerTask {

        float rate;
        long startTime = 0;

        public ZoomTask(float rate) {
            this.rate = rate;
        }

        @Override
        public void run() {
            long time = System.currentTimeMillis();
            if (startTime == 0) {
                startTime = time;
            } else if (startTime + 10 < time) {
                startZoomDiff += ((float) (time - startTime) * rate / 10.0f);
                startTime = time;
                synchronized (renderer.map) {
                    performPinchZoom(startZoomDiff);
                }
            }
        }
    }

    /**
     * Must follow startSmoothZoom, because zoomTime is used without a null check; clearing
     * isSmoothZoom brings back re-centering in performPinchZoom.
     */
    public void stopSmoothZoom() {
        startZoomDiff = 0;
        zoomTime.cancel();
        isSmoothZoom = false;
    }

    float startZoomDiff = 0;

    /**
     * Applies one zoom step of the given amount outside a finger gesture. isSmoothZoom stays set
     * until stopSmoothZoom, so until then pinch zooms skip their re-centering pans.
     */
    public void performPinchZoom(float startPinchDiff) {
        diffDistance = startPinchDiff;
        startPanX = renderer.map.xTranslate;
        startPanY = renderer.map.yTranslate;
        isDoubleTap = false;
        isSmoothZoom = true;

        performPinchZoom();

        // After 100 ms, continuous rendering resumes if the pan fling and one-level zoom threads
        // are idle.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if ((animateTask == null || !animateTask.isAlive())
                        && (animateTaskZoom == null || !animateTaskZoom.isAlive())) {
                    setRenderMode(RENDERMODE_CONTINUOUSLY);
                }
            }
        }, 100);

        requestRender("user zoom flinging");
    }
    
    /**
     * Zooms by diffDistance: positive zooms in, negative zooms out, and zero leaves the scale
     * unchanged. The step diff / (zoomStep / scale) equals diff * scale / zoomStep, so the same
     * finger spread changes the scale by the same fraction at any level. Scale bands and level
     * changes follow the same sqrt2 rule as SetZoomTask.
     */
    private void performPinchZoom() {

        panX = 0;
        panY = 0;

        // Outside user-tracking mode, the translate that puts center's point in the middle is
        // computed at the old scale so it can be panned back after scaling.
        if ((renderer.map.mode & 1) == 0) {
            panX = renderer.map.xTranslate
                    - ((center.x - getWidth() / 2) / renderer.map.scale);
            panY = renderer.map.yTranslate
                    + ((center.y - getHeight() / 2) / renderer.map.scale);
        }

        if (diffDistance > 0) {
            if ((renderer.map.scale + diffDistance / (renderer.map.zoomStep / renderer.map.scale)) < (1.f / (1 << (20 - renderer.map.zoomLevel)))
                    * pointToChangeLevel) {

                // The pan, scale and pan-back keep the point under the pinch center fixed; this is
                // skipped for zoom bars and smooth zoom, which zoom about the current translate.
                if ((renderer.map.mode & 1) == 0 && zoombarMode == 0 && !isSmoothZoom) {
                    renderer.map.pan(panX, panY, false);
                }

                // During a tilt the scale is left alone, but crossing a band edge below still
                // changes the level.
                if (!isTilt) {
                    renderer.map.scale(renderer.map.scale
                            + diffDistance
                            / (renderer.map.zoomStep / renderer.map.scale));
                }

                if ((renderer.map.mode & 1) == 0 && zoombarMode == 0 && !isSmoothZoom) {
                    panX = renderer.map.xTranslate
                            + ((center.x - getWidth() / 2) / renderer.map.scale);
                    panY = renderer.map.yTranslate
                            - ((center.y - getHeight() / 2) / renderer.map.scale);
                    renderer.map.pan(panX, panY, false);
                }
            } else {
                if (renderer.map._zoomIn(false)) {
                    if (!isTilt)
                        renderer.map.scale(1.f / (1 << (20 - renderer.map.zoomLevel))
                                * (float) (pointToChangeLevel / 2.0));
                }
            }
        } else {
            // Subtracting the negated negative diffDistance adds a negative step; the bound is the
            // current level's lower band edge, base * sqrt2 / 2.
            if ((renderer.map.scale - -diffDistance / (renderer.map.zoomStep / renderer.map.scale)) > (1.f / (1 << (20 - renderer.map.zoomLevel)))
                    * pointToChangeLevel / 2.0) {

                if ((renderer.map.mode & 1) == 0 && zoombarMode == 0 && !isSmoothZoom) {
                    renderer.map.pan(panX, panY, false);
                }

                if (!isTilt) {
                    renderer.map.scale(renderer.map.scale
                            - -diffDistance
                            / (renderer.map.zoomStep / renderer.map.scale));
                }

                if ((renderer.map.mode & 1) == 0 && zoombarMode == 0 && !isSmoothZoom) {
                    panX = renderer.map.xTranslate
                            + ((center.x - getWidth() / 2) / renderer.map.scale);
                    panY = renderer.map.yTranslate
                            - ((center.y - getHeight() / 2) / renderer.map.scale);
                    renderer.map.pan(panX, panY, false);
                }
            } else {
                if (renderer.map._zoomOut(false)) {
                    if (!isTilt)
                        renderer.map.scale((1.f / (1 << (20 - renderer.map.zoomLevel)))
                                * (float) pointToChangeLevel);
                }
            }
        }

    }

    /**
     * Returns the angle from pointer 0 to pointer 1 in degrees from 0 to under 360, with y negated
     * because screen y grows downward; pointer 1 straight above pointer 0 gives 90. It returns -1
     * unless there are exactly two pointers.
     */
    private float getAngle(MotionEvent event) {
        if (event.getPointerCount() != 2)
            return -1;
        double delta_x = (event.getX(1) - event.getX(0));
        double delta_y = -(event.getY(1) - event.getY(0));
        double radians = Math.atan2(delta_y, delta_x);
        if (radians >= 0) {
            return (float) Math.toDegrees(radians);
        } else {
            return (float) Math.toDegrees(radians + 2 * Math.PI);
        }
    }

    /**
     * Distance between pointers 0 and 1, so the event must carry at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Test-and-set of isZooming under the lock lets only one animated zoom run; it returns false
     * when the map cannot zoom in or a zoom is already running.
     */
    protected boolean zoomInWithAnimation(MotionEvent e) {
        if (renderer != null && renderer.map != null && renderer.map.canZoomIn()) {
            synchronized (zoomingLockObj) {
                if (isZooming) {
                    LDLog.w("Can not zoom in/out while current zoom in/out has not done yet.");
                    return false;
                } else {
                    isZooming = true;
                }
            }
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            if (animateTaskZoom != null) {
                animateTaskZoom.interrupt();
            }
            animateTaskZoom = new ZoomingTask(renderer, true, e);
            animateTaskZoom.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirrors zoomInWithAnimation for one level out, using canZoomOut and the same busy check.
     */
    protected boolean zoomOutWithAnimation(MotionEvent e) {
        if (renderer != null && renderer.map != null && renderer.map.canZoomOut()) {
            synchronized (zoomingLockObj) {
                if (isZooming) {
                    LDLog.w("Can not zoom in/out while current zoom in/out has not done yet.");
                    return false;
                } else {
                    isZooming = true;
                }
            }
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            if (animateTaskZoom != null) {
                animateTaskZoom.interrupt();
            }
            animateTaskZoom = new ZoomingTask(renderer, false, e);
            animateTaskZoom.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces any running set-zoom task with one from the current level to the given level; it
     * returns false whether or not the animation starts.
     */
    protected boolean setZoomWithAnimation(int zoom, IZoomListener listener) {
        if (setZoomAnimationTask != null) {
            setZoomAnimationTask.interrupt();
        }
        setZoomAnimationTask = new SetZoomTask(zoom, renderer.map.zoomLevel, renderer.map, listener);
        setZoomAnimationTask.start();
        return false;
    }

    /**
     * Replays the JSON in savedState under "data": location, zoom, scale (stored as a string),
     * base layer and its request parameters, then the optional layers, lines and pins. Nested
     * objects are stored as JSON strings and parsed again. A JSONException stops the rest, leaving
     * earlier steps applied.
     */
    private void restoreState(Map map) {
        if (savedState != null) {
            try {
                JSONObject json = new JSONObject(savedState.getString("data"));
                map.setLocation(new MapLocation(json.getDouble("lon"), json.getDouble("lat")));
                map.setZoom(json.getInt("zoomlevel"));

                map.scale(Float.parseFloat(json.getString("scale")));

                JSONObject baseJson = new JSONObject(json.getString("base"));

                Layer base = new Layer(context, baseJson.getString("layerid"), baseJson
                        .getInt("layertype"), baseJson.getInt("weight"), baseJson
                        .getString("layerurl"), baseJson.getInt("minlevel"),
                        baseJson.getInt("maxlevel"));

                JSONObject params = baseJson.getJSONObject("params");
                Iterator<?> it = params.keys();
                // The same Hashtable is filled here and then cleared and refilled for each overlay
                // layer.
                Hashtable<String, String> param = new Hashtable<String, String>();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    param.put(key, params.getString(key));
                }
                base.setGETExtraParams(param);

                map.setBase(base);

                if (json.has("layers")) {
                    JSONArray array = new JSONArray(json.getString("layers"));
                    for (int i = 0; i < array.length(); i++) {
                        baseJson = new JSONObject(array.getString(i));
                        base = new Layer(context, baseJson.getString("layerid"), baseJson
                                .getInt("layertype"), baseJson.getInt("weight"), baseJson
                                .getString("layerurl"), baseJson.getInt("minlevel"),
                                baseJson.getInt("maxlevel"));
                        params = baseJson.getJSONObject("params");
                        param.clear();
                        it = params.keys();
                        while (it.hasNext()) {
                            String key = it.next().toString();
                            param.put(key, params.getString(key));
                        }
                        base.setGETExtraParams(param);
                        map.addLayer(base);
                    }
                }

                if (json.has("lines")) {
                    JSONArray array = new JSONArray(json.getString("lines"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject lineObj = new JSONObject(array.getString(i));
                        JSONArray locations = new JSONArray(lineObj.getString("locations"));
                        MapLocation[] points = new MapLocation[locations.length()];
                        for (int j = 0; j < points.length; j++) {
                            JSONObject point = new JSONObject(locations.getString(j));
                            points[j] = new MapLocation(point.getDouble("lon"),
                                    point.getDouble("lat"));
                        }
                        Line line = new Line(lineObj.getString("name"), points);
                        line.setWeight(lineObj.getInt("weight"));
                        line.setWidth(lineObj.getInt("width"));
                        line.setTag(lineObj.getString("tag"));
                        // The colour is passed as red, green, blue and alpha floats in that order.
                        line.setColor(new float[] { (float) lineObj.getDouble("red"),
                                (float) lineObj.getDouble("green"),
                                (float) lineObj.getDouble("blue"),
                                (float) lineObj.getDouble("alpha") });
                        map.addLine(line);
                    }
                }

                if (json.has("pins")) {
                    JSONArray array = new JSONArray(json.getString("pins"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject pinObj = new JSONObject(array.getString(i));
                        Pin pin = null;
                        // Resource type 2 builds the pin from a resource id; any other type builds
                        // it from a URL.
                        if (pinObj.getInt("resourcetype") == 2) {
                            pin = new Pin(
                                    new MapLocation(pinObj.getDouble("lon"), pinObj
                                            .getDouble("lat")), context,
                                    pinObj.getInt("resourceid"), new PointF(
                                            (float) pinObj.getDouble("offsetx"), (float) pinObj
                                                    .getDouble("offsety")));
                        } else {
                            pin = new Pin(
                                    new MapLocation(pinObj.getDouble("lon"), pinObj
                                            .getDouble("lat")), pinObj.getString("url"),
                                    new PointF((float) pinObj.getDouble("offsetx"),
                                            (float) pinObj.getDouble("offsety")));
                        }

                        pin.setTag(pinObj.getString("tag"));
                        pin.setWeight(pinObj.getInt("weight"));

                        // When the context is not an IPinListener, the failure is logged and the
                        // pin is still added.
                        try {
                            pin.setListener((IPinListener) context);
                        } catch (Exception e) {
                            LDLog.e("Can not cast context to IPinListener: " + e.getMessage());
                        }
                        map.pushPin(pin);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMapReady(Map map) {
        // Called by the renderer once its map exists, which is when the saved state can be
        // applied.
        restoreState(map);
    }

    @Override
    public void setRenderModeWhenNoAnimation(int renderMode, String reason) {
        setRenderModeWhenNoAnimation(renderMode, reason, false);
    }

    @Override
    public void setRenderModeWhenNoAnimation(int renderMode, String reason, boolean force) {
        // Ignored while a finger is down, a fling is running or a zoom is running, unless force is
        // set.
        if (force || !(isTouching || isFlinging || isZooming)) {
            setRenderMode(renderMode);
        }
    }

    @Override
    public int getRenderModeWhenNoAnimation() {
        // Returns the current mode whether or not an animation is running.
        return getRenderMode();
    }

    @Override
    public void requestRenderOnce(String reason) {
        requestRender(reason);
    }

    public long getDelayAfterPinchInTrackUserMode() {
        // Delay in ms used after pinches in user-tracking mode.
        return delayAfterPinchInTrackUserMode;
    }

    public void setDelayAfterPinchInTrackUserMode(long delayAfterPinchInTrackUserMode) {
        this.delayAfterPinchInTrackUserMode = delayAfterPinchInTrackUserMode;
    }

    public boolean zoomIn() {
        // A null event makes the zoom focus the view center.
        return zoomInWithAnimation(null);
    }

    public boolean zoomOut() {
        return zoomOutWithAnimation(null);
    }

    public boolean setZoom(int zoom, IZoomListener listener) {
        // Passes through setZoomWithAnimation, so the result is always false.
        return setZoomWithAnimation(zoom, listener);
    }

    /**
     * Interrupts the pan fling and the one-level zoom; zoom flings and set-zoom tasks keep
     * running.
     */
    public void cancelUserFling() {
        if (animateTask != null) {
            animateTask.interrupt();
        }
        if (animateTaskZoom != null) {
            animateTaskZoom.interrupt();
        }
    }

    /** 
     * Gets the current (active) MapGlRenderer for this map.
     * @return The map renderer.
     */
    public MapGlRenderer getRenderer() {
        return renderer;
    }
    
    /**
     * Gets the current (active) IRenderModeListener object which will be called when render mode change.
     * @return Current render mode listener or null if none exist.
     */
    public IRenderModeListener getRenderModeListener() {
        return renderModeListener;
    }
    
    /**
     * Sets the object to listen to render mode change, replacing any previous listener.
     * @param renderModeListener Listener to handle render mode change.
     */
    public void setRenderModeListener(IRenderModeListener renderModeListener) {
        this.renderModeListener = renderModeListener;
    }
    

    /**
     * Logs the reason and requests a frame; the animation threads and timer tasks call this from
     * their own threads.
     */
    public void requestRender(String reason){
        LDLog.w("requestRender"+reason);
        requestRender();
    }
    
}
