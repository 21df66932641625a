/*
 * Repeats a task on the main thread at a half-second pace. start queues a tick on a main-looper
 * Handler, and the tick runs the task and then queues itself again. stop removes whatever tick is
 * pending, so the series ends before its next run.
 */
package com.lorvivex.freekidssongsoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread about every half second until stopped. The screens blink the
 * elapsed time with it while playback is paused.
 */
class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Bound to the main looper, so the task runs on the main thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posting again after the task keeps the series going, and each run schedules exactly
            // one next tick.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts the ticks, the first one half a second from now. Starting again restarts the one
     * series of ticks, so a second start never doubles the pace.
     */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
