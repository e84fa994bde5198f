package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The cache's record of one track.
 */
public class CacheItem {

    /**
     * Download states, then the player's states that the screen records on a track.
     */
    enum State {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file is kept; a kept record is never evicted.
     */
    boolean cached;
    State status = State.NONE;
    /**
     * The file's name in the cache folder, empty before a download.
     */
    String filePath = "";
    int progress;
    int resumePosition;

    static CacheItem empty() {
        return EMPTY;
    }
}
