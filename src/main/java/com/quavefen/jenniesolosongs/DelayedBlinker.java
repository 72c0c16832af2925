/*
 * Wraps a runnable in a task that posts itself again on a Handler bound to the looper of the
 * thread that built the object.
 */
package com.quavefen.jenniesolosongs;

import android.os.Handler;

/**
 * Runs a runnable every delayMillis on the main thread while running is set; the owner posts
 * task to start it and removes it to stop it.
 */
public class DelayedBlinker {
    final Handler handler = new Handler();
    long delayMillis = 500L;
    boolean running;
    final Runnable task;

    public DelayedBlinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // The flag is checked after each run, so clearing it lets the current run finish
                // but posts no further run; if it is not set before the first post, the task runs
                // only once.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
