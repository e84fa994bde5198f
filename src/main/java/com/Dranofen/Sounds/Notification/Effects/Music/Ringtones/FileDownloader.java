/*
 * IntentService runs one queued request at a time on its worker thread, while onStartCommand runs
 * on the main thread as each intent arrives. A CANCEL therefore records its time in cancelTimes at
 * once, even while an earlier download of that URI is running. The worker checks that time before
 * connecting and before writing each buffer. Each request ends in one DOWNLOADED, CANCELLED or
 * ERROR broadcast, with DOWNLOADING and timed PROGRESS broadcasts before it.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and reports each step in
 * local broadcasts. CANCEL stops a queued or running download of that URI; a cancelled or failed
 * download leaves no file.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /**
     * Progress broadcasts go out at most once per 250 ms of uptime, not once per buffer.
     */
    private static final long PROGRESS_INTERVAL_MS = 250L;

    /**
     * When each URI was last cancelled; a request made before that time is dropped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A CANCEL without a timestamp counts from now, so it drops every request of that
                // URI made before it.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        if (uri == null || path == null) {
            return;
        }
        // A request cancelled while it waited in the queue ends here, before any connection is
        // opened.
        if (isCancelled(intent, uri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status but 200 becomes an IOException and is reported as ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg"; a
            // missing header is compared as "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // This is -1 when the server sends no length, and receivers get that -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 lets the first buffer send a progress broadcast, since uptime is far
            // past 250 ms.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled(intent, uri)) {
                        // The stream is closed before the delete so the partial file can be
                        // removed; the try-with-resources close that follows has no further
                        // effect.
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = SystemClock.uptimeMillis();
                        Intent progress = new Intent();
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        // The progress extras go in first, and the request's extras are added to
                        // them.
                        progress.putExtras(intent);
                        broadcast(progress, "PROGRESS");
                    }
                }
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Whatever was written is removed, so a failed download leaves no partial file.
            file.delete();
            Intent error = new Intent();
            error.putExtras(intent);
            // Exceptions without a message still give the receiver a text, from toString.
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(error, "ERROR");
        } finally {
            // This runs on every path out of the try, the cancel return included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request, String uri) {
        Long cancelTime = cancelTimes.get(uri);
        // A request is dropped when its timestamp is at or before the last cancel of its URI. With
        // a cancel at 1000, a request stamped 900 is dropped and one stamped 1100 goes ahead. A
        // request without a timestamp counts as 0, so any cancel of its URI drops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
    }

    /**
     * Sends the request's extras (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT,
     * AUDIO_CACHE_FILENAME) with the given broadcast.
     */
    private void broadcast(Intent extras, String name) {
        // The action is the prefix plus the step name, such as BROADCAST + "ERROR".
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
