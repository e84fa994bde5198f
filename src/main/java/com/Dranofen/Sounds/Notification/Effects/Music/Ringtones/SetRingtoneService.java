/*
 * onHandleIntent reads the track, its asset folder and the sound type, runs setRingtone, and sends
 * a local RINGTONE_SET or ERROR broadcast without extras. setRingtone picks the public folder and
 * MediaStore flag from the type and builds the row values. From Android Q it inserts the row first
 * and streams the track into it; before Q it copies the file and then inserts a row with its path.
 * Either way it finishes by making that row the default sound of the type. openSource and copy
 * supply and move the bytes for both paths.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder of its kind, adds it to MediaStore's audio table and
 * makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and a type that is neither notification nor alarm falls
        // to the ringtone case in setRingtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            setRingtone(item, folder, type);
        } catch (IOException | RuntimeException e) {
            // Every IOException or RuntimeException, a missing track included, ends as the same
            // ERROR broadcast, which carries no message.
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directoryName;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directoryName = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }
        // The file name is the URI's last segment, so ".../tones/bell.mp3" becomes "bell.mp3", and
        // its extension gives the MIME type, here audio/mpeg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(flag, true);

        Uri entry;
        // From Q the file is placed through RELATIVE_PATH rather than written to a path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore places the file in the folder and hands out its stream.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
            entry = getContentResolver().insert(table, values);
            if (entry == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try {
                copy(openSource(item, folder), getContentResolver().openOutputStream(entry));
            } catch (IOException e) {
                // The row is removed when the copy fails, so no entry without content remains; the
                // original exception is then rethrown.
                getContentResolver().delete(entry, null, null);
                throw e;
            }
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // The mkdirs result is ignored; a folder that can't be made shows up as the
            // FileOutputStream's IOException, which is caught below.
            directory.mkdirs();
            File file = new File(directory, name);
            try {
                copy(openSource(item, folder), new FileOutputStream(file));
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            // A file set before is entered again, with the new flag.
            String path = file.getAbsolutePath();
            // Deleting first keeps a single row for the path.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            values.put(MediaStore.MediaColumns.DATA, path);
            entry = getContentResolver().insert(table, values);
            if (entry == null) {
                throw new IOException("MediaStore refused " + path);
            }
        }
        // A RuntimeException thrown here becomes an ERROR broadcast, but the copied file and its
        // row stay in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
    }

    /**
     * A bundled asset is opened as the player opens it; any other URI through its stream.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // Assets are checked first, then remote URIs; anything else goes to the content resolver.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        } else if (item.hasRemoteUri()) {
            return new URL(item.uri).openStream();
        }
        return getContentResolver().openInputStream(Uri.parse(item.uri));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed here even when reading or writing fails, so callers hand their
        // streams to copy and don't close them.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        }
    }
}
