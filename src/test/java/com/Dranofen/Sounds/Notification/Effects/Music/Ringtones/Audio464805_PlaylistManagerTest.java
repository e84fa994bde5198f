/*
 * Drives the playlist manager service with intents and checks the broadcast strings the Host
 * records, the file it writes and its static current playlist. send() starts one action with a
 * filename extra. It then waits until at least one new broadcast arrives, so each call returns
 * after the manager's reply. playlist() builds a fixed two-track playlist for the save and load
 * checks.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackList.class)
public class Audio464805_PlaylistManagerTest {

    /**
     * Intent actions need Host.PREFIX, while the recorded broadcasts checked below begin directly
     * with "Audio464805.PlaylistManager.", followed by a status word after a space when there is
     * one.
     */
    private static final String MANAGER = Host.PREFIX + "Audio464805.PlaylistManager.";
    private static final String FILENAME = "Audio464805_playlist.json";

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    private void send(String action, String filename) {
        Intent intent = new Intent(MANAGER + "action." + action, null, host.app, Audio464805_PlaylistManager.class);
        intent.putExtra(Host.PREFIX + "PlaylistManager.extra.FILENAME", filename);
        // The count is taken before the service starts, so a reply that arrives during
        // startService still ends the wait.
        int before = host.broadcasts.size();
        host.app.startService(intent);
        host.await(() -> host.broadcasts.size() > before);
    }

    private String managerBroadcasts() {
        // Removes every other recorded broadcast from the list in place, so later checks see only
        // the manager's.
        host.broadcasts.removeIf(broadcast -> !broadcast.startsWith("Audio464805.PlaylistManager."));
        return host.broadcasts.toString();
    }

    private static Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.key = "Audio464805/playlist_0";
        builder.parentPlaylistUniqueId = Audio464805.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Four parallel arrays of two entries each: index 0 is the bundled file and index 1 the
        // remote URI.
        builder.setTracks(new String[]{"bell.wav", "http://example.invalid/a.mp3"}, new String[]{"Bell", "A"},
                new String[]{"A bell", "Remote"}, new String[]{"audio", "live"});
        return builder.build();
    }

    @Test
    public void expandableListIsExpandedSavedThenRefreshedWithProgress() {
        ShadowTrackList.extraTracks.add(new String[]{"http://127.0.0.1:9/remote.mp3", "Remote", "A remote track", "audio"});
        ActivityController<Audio464805> controller = Robolectric.buildActivity(Audio464805.class).setup();
        Audio464805 activity = controller.get();
        host.await(() -> host.broadcasts.contains("Audio464805.PlaylistManager.broadcast.PLAYLIST_SAVED"));

        // On first launch no file exists, so the manager reports NOT_FOUND, then expands the list
        // and saves it, in that order.
        assertEquals("[Audio464805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED NOT_FOUND, "
                + "Audio464805.PlaylistManager.broadcast.PLAYLIST_EXPANDED, "
                + "Audio464805.PlaylistManager.broadcast.PLAYLIST_SAVED]", managerBroadcasts());
        assertTrue(host.app.getFileStreamPath(FILENAME).isFile());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());

        host.perform(activity, new String[]{"menu", "refresh"});
        // The "\nRefreshing" line must appear right after the menu action and be gone once the
        // next save is broadcast.
        assertTrue(host.describe(activity).contains("\nRefreshing"));
        host.await(() -> host.broadcasts.contains("Audio464805.PlaylistManager.broadcast.PLAYLIST_SAVED"));
        assertTrue(host.broadcasts.contains("Audio464805.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        assertEquals(-1, host.describe(activity).indexOf("\nRefreshing"));
        // The same row count before and after the refresh shows that refreshing neither drops nor
        // duplicates rows.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler).getVisibility());

        // The service, playing the list, takes a new expansion while the screen is closed.
        ShadowTrackList.extraTracks.add(new String[]{"http://127.0.0.1:9/more.mp3", "More", "Another track", "audio"});
        host.broadcasts.clear();
        host.perform(activity, new String[]{"menu", "refresh"});
        // The screen is paused and stopped before the expansion ends. The service's playlist must
        // still grow to five tracks, one more than the four rows shown before.
        controller.pause().stop();
        host.await(() -> host.broadcasts.contains("Audio464805.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        assertEquals(5, host.get(AudioService.class).getPlaylist().size());
    }

    @Test
    public void savedPlaylistLoadsBackAsTheSamePlaylist() {
        Playlist saved = playlist();
        Audio464805_PlaylistManager.setCurrentPlaylist(saved);
        send("SAVE", FILENAME);
        host.broadcasts.clear();
        Audio464805_PlaylistManager.setCurrentPlaylist(null);

        send("LOAD", FILENAME);

        assertEquals("[Audio464805.PlaylistManager.broadcast.PLAYLIST_LOADED]", host.broadcasts.toString());
        Playlist loaded = Audio464805_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSame(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // A playlist that was saved and then loaded back reports FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio464805_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() {
        Audio464805_PlaylistManager.setCurrentPlaylist(playlist());
        send("SAVE", FILENAME);
        // Ages the saved file by 86400001 ms, one more than the 86400000 ms in a day, and the next
        // load must report STALE.
        host.agePlaylistFile(86400001L);
        host.broadcasts.clear();
        send("LOAD", FILENAME);
        send("LOAD", "nothing.json");
        // A directory named like the playlist file can't be read as a file, which gives
        // ERROR_LOADING. The next test uses the same trick to make a save fail.
        assertTrue(host.app.getFileStreamPath("folder.json").mkdirs());
        send("LOAD", "folder.json");

        assertEquals(Arrays.asList("Audio464805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED STALE",
                "Audio464805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED NOT_FOUND",
                "Audio464805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), host.broadcasts);
    }

    @Test
    public void failedSaveAndCancelledLoadAreReported() {
        Audio464805_PlaylistManager.setCurrentPlaylist(playlist());
        assertTrue(host.app.getFileStreamPath("folder.json").mkdirs());
        send("SAVE", "folder.json");
        // CANCEL is started without send() because its broadcast is not awaited. It must reach the
        // manager before the next LOAD, so that load reports CANCELLED_LOADING.
        host.app.startService(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio464805_PlaylistManager.class));
        send("LOAD", FILENAME);

        assertEquals(Arrays.asList("Audio464805.PlaylistManager.broadcast.ERROR ERROR_SAVING",
                "Audio464805.PlaylistManager.broadcast.ERROR CANCELLED_LOADING"), host.broadcasts);
    }
}
