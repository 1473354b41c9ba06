/*
 * Checks that MapMovedDetector debounces map moves. Each call to startMapMoveDelay restarts a 200
 * ms delay, and executeFunction runs once, 200 ms after the last call.
 */
package com.symetec.android.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapMovedDetectorTest {

    private int runs;

    @Test
    public void runsOnce200MsAfterTheLastMove() {
        // The anonymous subclass counts the runs instead of doing the real work.
        MapMovedDetector detector = new MapMovedDetector() {
            @Override
            void executeFunction() {
                runs++;
            }
        };
        // Three calls 150 ms apart. Each one comes before the previous 200 ms delay ends, so
        // nothing fires. The last call is at 300 ms, and the loop leaves the clock at 450 ms.
        for (int i = 0; i < 3; i++) {
            detector.startMapMoveDelay();
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, runs);
        // At 499 ms, 199 ms after the last call, it still has not run. At 500 ms it runs once.
        ShadowLooper.idleMainLooper(49, TimeUnit.MILLISECONDS);
        assertEquals(0, runs);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, runs);
        // A further second brings no second run, so the delay does not repeat by itself.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, runs);
    }
}
