/*
 * Repeats a callback on the main looper at a fixed 500 ms pace. The first call comes one interval
 * after start, not at once.
 */
package com.lorvovo.ayo.nanonano;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The repeater posts itself again after each tick, which keeps the chain going until
            // its callbacks are removed.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(final Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a running timer starts its interval again. */
    public void start() {
        // Removing first keeps a second start from adding a second chain, which would double the
        // tick rate.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
