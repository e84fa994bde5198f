/*
 * Runs a local HTTP server and checks the download cache service against it through intents,
 * recorded broadcasts and the files in its cache folder. The server answers ".wav" paths with
 * 20000 bytes in 1000-byte chunks, and paths starting "/none" with 404. "/slow" paths get a 100 ms
 * pause after each chunk, and every other path gets the four-byte text "page". send starts one
 * cache action for a URI and settles the host, and download also waits for the named broadcasts.
 * cacheBroadcasts returns the cache events and then clears the recorded list. The last test drives
 * AudioCacheMap directly, without the service.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackList.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "AudioCache.broadcast.";
    /**
     * setUp fills it with 7s, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] SOUND = new byte[20000];

    private Host host;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(SOUND, (byte) 7);
        host = new Host();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean sound = path.endsWith(".wav");
            exchange.getResponseHeaders().add("Content-Type", sound ? "audio/x-wav" : "text/html");
            // The length is fixed up front: 20000 for a sound and 4 for "page". A "/none...wav"
            // path gets 404 but still sends the full sound body.
            exchange.sendResponseHeaders(path.startsWith("/none") ? 404 : 200, sound ? SOUND.length : 4);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!sound) {
                    out.write("page".getBytes(StandardCharsets.UTF_8));
                }
                // Twenty chunks of 1000 bytes. Flushing each chunk lets the client see progress
                // before the end, and on "/slow" the body takes about two seconds, which leaves
                // time to cancel.
                for (int i = 0; sound && i < SOUND.length; i += 1000) {
                    out.write(SOUND, i, 1000);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioCacheService service() {
        return host.get(AudioCacheService.class);
    }

    private void send(String action, String uri) {
        Intent intent = new Intent(Host.PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(Host.PREFIX + "extra.FROM_URI", uri);
        host.app.startService(intent);
        host.settle();
    }

    private void download(String uri, String... broadcasts) {
        send("DOWNLOAD", uri);
        host.await(() -> host.broadcasts.containsAll(Arrays.asList(broadcasts)));
    }

    private List<String> cacheBroadcasts() {
        List<String> cache = new ArrayList<>();
        for (String broadcast : host.broadcasts) {
            // SAVED is skipped and the prefix cut off, so "AudioCache.broadcast.DOWNLOADED" is
            // listed as "DOWNLOADED".
            if (broadcast.startsWith(CACHE) && !broadcast.equals(CACHE + "SAVED")) {
                cache.add(broadcast.substring(CACHE.length()));
            }
        }
        // Clears every recorded broadcast, not only the cache ones.
        host.broadcasts.clear();
        return cache;
    }

    private File cacheFolder() {
        return new File(service().getCacheDirectory());
    }

    @Test
    public void downloadPutsTheServersBytesInTheCacheFolder() throws IOException {
        ShadowTrackList.extraTracks.add(new String[]{base + "song.wav", "Song", "A remote sound", "audio"});
        Robolectric.buildActivity(Audio464805.class).setup();
        host.settle();
        host.broadcasts.clear();

        download(base + "song.wav", CACHE + "DOWNLOADED");

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), cacheBroadcasts());
        String path = service().getItemPath(base + "song.wav");
        assertTrue(path.startsWith(cacheFolder().getPath()));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification may remain once the download has finished.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void cachedTrackIsNotFetchedAgainAndNothingStartsOffline() {
        download(base + "song.wav", CACHE + "DOWNLOADED");
        host.broadcasts.clear();

        download(base + "song.wav", CACHE + "ALREADY_IN_CACHE");
        // After the "offline" step, downloadItem must return false and start no service.
        host.perform(null, new String[]{"offline"});
        assertFalse(service().downloadItem(base + "other.wav", false, false, null));

        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), cacheBroadcasts());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void missingOrNonAudioAnswersEndInErrorWithNoFile() {
        download(base + "none.wav", CACHE + "ERROR");
        download(base + "page.html", CACHE + "ERROR", CACHE + "ERROR");

        // A 404 answer and a 200 answer with a text/html type each go DOWNLOADING then ERROR, and
        // neither leaves a file behind.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), cacheBroadcasts());
        assertEquals(0, cacheFolder().list().length);
    }

    @Test
    public void cancelDuringASlowDownloadLeavesNoFile() {
        String uri = base + "slow.wav";
        send("DOWNLOAD", uri);
        host.await(() -> host.broadcasts.contains(CACHE + "DOWNLOADING"));
        // The cancel goes to FileDownloader, not to the cache service, with the same URI and the
        // current time. The test then waits for the cache map to mark the URI CANCELLED.
        Intent cancel = new Intent(Host.PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(Host.PREFIX + "extra.FROM_URI", uri);
        cancel.putExtra(Host.PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
        host.app.startService(cancel);
        host.await(() -> service().cacheMap.getStatus(uri) == CacheItem.State.CANCELLED);

        assertEquals(CacheItem.State.CANCELLED, service().cacheMap.getStatus(uri));
        assertEquals(0, cacheFolder().list().length);
    }

    @Test
    public void deleteRemovesTheFile() {
        download(base + "song.wav", CACHE + "DOWNLOADED");
        File file = new File(service().getItemPath(base + "song.wav"));
        host.broadcasts.clear();

        send("DELETE", base + "song.wav");
        host.await(() -> host.broadcasts.contains(CACHE + "DELETED"));

        assertEquals(Arrays.asList("DELETED"), cacheBroadcasts());
        assertFalse(file.exists());
        assertFalse(service().isItemCached(base + "song.wav"));
    }

    @Test
    public void savedCacheIsLoadedBackByAFreshService() {
        // Opens a named cache first, so SAVE_CACHE writes audio_cache.dat.
        service().switchCache("audio_cache.dat", false);
        host.settle();
        download(base + "song.wav", CACHE + "DOWNLOADED");
        send("SAVE_CACHE", null);
        host.await(() -> host.broadcasts.contains(CACHE + "SAVED"));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").isFile());

        host = new Host();
        // A new Host and a switch to the same name must load the saved record, which is signalled
        // by LOADED.
        service().switchCache("audio_cache.dat", false);
        host.await(() -> host.broadcasts.contains(CACHE + "LOADED"));

        assertTrue(service().isItemCached(base + "song.wav"));
        assertEquals(CacheItem.State.DOWNLOADED, service().getItem(base + "song.wav").status);

        // A load of a cache that is not the open one ends too, so the name loads again once open.
        host.broadcasts.clear();
        service().saveCache("other.dat");
        host.await(() -> host.broadcasts.contains(CACHE + "SAVED"));
        service().loadCache("other.dat");
        host.settle();
        service().switchCache("other.dat", false);
        service().loadCache("other.dat");
        host.await(() -> host.broadcasts.contains(CACHE + "LOADED"));
        assertTrue(host.broadcasts.contains(CACHE + "LOADED"));
    }

    @Test
    public void leftoverScreenCacheIsMergedOnce() throws IOException {
        // Leaves a cache file under the screen's own name with one downloaded item, in the JSON
        // form the service reads.
        Files.write(host.app.getFileStreamPath("Audio464805_cache.dat").toPath(),
                "{\"items\":[{\"key\":\"http://old/a.mp3\",\"cached\":true,\"status\":\"DOWNLOADED\",\"file\":\"a.mp3\",\"progress\":0,\"resume\":0}]}"
                        .getBytes(StandardCharsets.UTF_8));

        Robolectric.buildActivity(Audio464805.class).setup();
        host.await(() -> host.broadcasts.contains(CACHE + "LOADED"));

        assertTrue(service().isItemCached("http://old/a.mp3"));
        // Merging deletes the old file and marks the name as not found, so a later start does not
        // merge it again.
        host.await(() -> !host.app.getFileStreamPath("Audio464805_cache.dat").exists());
        assertFalse(host.app.getFileStreamPath("Audio464805_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio464805_cache.dat"));
    }

    @Test
    public void pastCapacityTheOldestUnkeptRecordGoesWithItsFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records the key and success flag of each removal.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        AudioCacheMap.setDirectory(host.app.getCacheDir());
        map.setPath("kept", map.newFileName("http://x/kept.mp3"));
        map.setPinned("kept", true);
        map.setPath("old", map.newFileName("http://x/old.mp3"));
        File oldFile = new File(map.getPath("old"));
        assertTrue(oldFile.createNewFile());

        // Adding a third key goes over capacity. "kept" is pinned, so "old", the oldest unpinned
        // record, goes, and its file is deleted with success true.
        map.setState("new", CacheItem.State.QUEUED);

        assertEquals(Arrays.asList("old true"), deleted);
        assertFalse(oldFile.exists());
        assertTrue(map.contains("kept") && map.contains("new") && !map.contains("old"));
    }
}
