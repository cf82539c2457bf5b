package com.ixlerel.dev5820.app776016;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start() until stop(); the player
 * screens flip the elapsed time's visibility with it while playback is paused. start() while
 * running changes nothing.
 */
public class BlinkController {
    private static final long TICK_MILLIS = 500;

    /**
     * The main looper means tick always runs on the main thread, whatever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop reposts itself after each tick, so ticks continue every 500 ms until stop()
            // removes the pending post.
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes 500 ms after start(), not at once.
            handler.postDelayed(loop, TICK_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
