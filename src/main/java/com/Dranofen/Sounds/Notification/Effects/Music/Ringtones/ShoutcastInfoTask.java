/*
 * Fetches "/7.html" from the host of the given stream URL on a background thread and turns its
 * text into a ShoutcastInfo, which the base class hands to its callback. doInBackground connects,
 * reads the body and decodes it as UTF-8 before passing it to parse. A non-200 answer, an I/O
 * error or a runtime error gives empty info instead. parse strips the tags, splits the text into
 * seven fields and falls back to empty info when the fields don't fit.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html, whose body holds
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * Any failure gives ShoutcastInfo.empty().
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    /**
     * Used for both the connect timeout and the read timeout, so a server that stays silent ends
     * the task after about ten seconds at either stage.
     */
    private static final int TIMEOUT_MS = 10000;

    ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The servers answer this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Cancellation stops the loop early, and the partial page read so far still goes
                // to parse.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            }
            return parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Example: "<html><body>3,1,9,100,2,128,Song, Part 1</body></html>" gives 3 listeners, online,
     * peak 9, max 100, 2 unique, 128 kbps and "Song, Part 1".
     */
    static ShoutcastInfo parse(String page) {
        // The DOTALL flag lets a tag span line breaks. Tags are removed before splitting so markup
        // can't end up in the first or last field.
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the song title inside the last field. Six or fewer values
        // give a shorter array, and parse returns empty info.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}
