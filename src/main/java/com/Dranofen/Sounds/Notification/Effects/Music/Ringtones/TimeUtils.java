/*
 * Formats milliseconds as m:ss, dropping partial seconds and treating negative input as zero.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Example: 83500 ms gives "1:23".
     */
    static String formatTime(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
