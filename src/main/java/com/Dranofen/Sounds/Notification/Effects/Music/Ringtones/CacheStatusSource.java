package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Something that reports the status changes of cached tracks.
 */
public interface CacheStatusSource {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
