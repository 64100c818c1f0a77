/*
 * A single tick runnable reposts itself on the main-looper handler, and the running flag together
 * with removeCallbacks decides whether the chain continues. start and stop may be called in any
 * order and any number of times; the first call of the runnable comes a full interval after start,
 * not at once.
 */
package com.evlanex.suarapikatayamhutan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main looper, from start() until stop(). The screens use it
 * to flash the current time while playback is paused.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so the runnable always runs on the main thread, whichever thread
     * calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after stop returns without calling the runnable or posting another
            // tick.
            if (!running) {
                return;
            }
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Starts the ticks; a second start while running does not add a second chain of ticks.
     */
    public void start() {
        // Removing any pending tick first is what keeps a second start from doubling the rate.
        handler.removeCallbacks(tick);
        running = true;
        // The first run is 500 ms after start.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
