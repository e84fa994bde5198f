package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A screen's listener for the cache's status changes.
 */
interface CacheObserver extends CacheStatusSource.StatusListener {
}
