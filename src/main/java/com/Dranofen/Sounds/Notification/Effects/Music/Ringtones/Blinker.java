/*
 * Repeats an action every 500 ms on the handler of the thread that built it, for as long as
 * running stays true; stop clears the flag and drops any pending post.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/**
 * Runs an action every interval once its runnable is posted, until stop().
 */
final class Blinker {

    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    // Reposting itself keeps the cycle going, and stop removes this post.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
