/*
 * Serialises a registered cache map to a private app file on the IntentService worker thread and
 * reports SAVED or ERROR in a local broadcast that carries the file name. The service enters the
 * foreground before working and leaves it after broadcasting, so it can be started with
 * startForegroundService. write() and showForeground() are also used by AudioCacheUpdater.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForeground(this);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try {
            // An unregistered name becomes an IOException, so it ends in the same ERROR broadcast
            // as a failed write.
            if (map == null) {
                throw new IOException("No cache named " + fileName);
            }
            write(this, fileName, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Runs after the broadcast; passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * The services started with startForegroundService show this while they work.
     */
    static void showForeground(Service service) {
        // The notification uses the "audio_cache" channel, which has to exist on Android 8 and
        // later; every service calling this shares the same notification id.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content; a JSONException from toJson is wrapped so
        // that callers catch only IOException.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
