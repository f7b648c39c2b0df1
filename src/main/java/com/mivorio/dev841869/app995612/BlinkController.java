/*
 * Drives a repeating main-thread tick through one Handler. start() schedules the loop Runnable,
 * which runs the tick and then posts itself again; stop() removes it. The first tick comes half a
 * second after start(), not at once.
 */
package com.mivorio.dev841869.app995612;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), such as one that
 * shows and hides the elapsed time while playback is paused.
 */
public class BlinkController {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks, or starts them over when they run already. */
    public void start() {
        // Removing the loop first keeps a second start() from running two loops at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
