/*
 * Loads a cache map from a private app file on the IntentService worker thread, registers it with
 * AudioCacheService under the file's name, and announces the outcome in a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. read() is also called directly by
 * AudioCacheUpdater, so it throws its failures instead of broadcasting them. The broadcast echoes
 * the file name and the MERGE_AND_DELETE flag of the request, so a receiver can decide what to do
 * with the loaded map.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME and registers its map under that name.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // A request without the flag echoes false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Throws FileNotFoundException when there is no such file, IOException when it is not a
     * cache file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The whole file is buffered before parsing so the JSON parser sees complete text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")),
                    AudioCacheService.getCacheCapacity());
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
