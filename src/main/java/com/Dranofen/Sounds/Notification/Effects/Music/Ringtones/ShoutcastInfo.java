/*
 * Immutable holder for the seven values read from a SHOUTcast status page; the constructor sets
 * every field once and the class only reads them afterwards.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A SHOUTcast server's status, as its 7.html page gives it.
 */
final class ShoutcastInfo {

    /**
     * One instance shared by every caller of empty(), so all failed or absent lookups return the
     * same object.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        // The constructor accepts a null title, so callers get "" instead of null.
        return songTitle == null ? "" : songTitle;
    }
}
