package com.LanvoRix.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set; the owner starts it by
 * posting runnable and stops it by removing it.
 */
final class BlinkTimer {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500;
    public final Runnable runnable;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task runs, so a task that clears running ends the loop without
                // posting again.
                if (running) {
                    // Reposts this wrapper, not the task, so removing runnable from the handler
                    // also stops the repeats.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
