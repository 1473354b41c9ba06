/*
 * Debounces calls: each startMapMoveDelay cancels any pending run and schedules executeFunction on
 * the main thread 200 ms later, so it fires once after calls stop for 200 ms.
 */
package com.symetec.android.activity;

import android.os.Handler;
import android.os.Looper;

abstract class MapMovedDetector {

    private static final long DELAY_TIME = 200;

    private final Handler movingHandler = new Handler(Looper.getMainLooper());
    private final Runnable movingRunnable = new Runnable() {
        @Override
        public void run() {
            executeFunction();
        }
    };

    public MapMovedDetector() {}

    public void startMapMoveDelay() {
        movingHandler.removeCallbacks(movingRunnable);
        movingHandler.postDelayed(movingRunnable, DELAY_TIME);
    }

    abstract void executeFunction();
}
