/*
 * Marks one track as downloaded and pinned in a named cache and writes that cache back to its
 * file, working on the IntentService worker thread while in the foreground. The map comes from the
 * registry when it is loaded there, otherwise from the file, otherwise a new empty map when the
 * file does not exist yet. The outcome goes out as a SAVED or ERROR local broadcast that carries
 * every extra of the request.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, a
 * cache other than the service's current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForeground(this);
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            // Pinning exempts the record from eviction, so the downloaded file is not deleted when
            // the cache later fills.
            map.setPinned(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
