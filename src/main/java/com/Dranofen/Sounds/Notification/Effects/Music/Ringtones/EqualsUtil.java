package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe equality for the playlist comparisons.
 */
final class EqualsUtil {

    private EqualsUtil() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
