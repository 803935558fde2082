package com.melmevel.song;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public class BlinkTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    /**
     * Starts the runs; does nothing while already started.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, 500);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
