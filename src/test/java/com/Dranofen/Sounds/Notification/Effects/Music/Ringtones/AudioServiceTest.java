/*
 * Drives the playback service through the intents and clock that Host supplies, and checks where
 * playback goes next. Each test gets a fresh Host, which resets shared statics before the service
 * is created. Playback is started by queuing a play intent that settle() hands to the service, so
 * every step runs to completion before the assertions. Because every source lasts Host.TRACK_MS,
 * passing that much time reaches the end of the playing track.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.get(AudioService.class);
    }

    /**
     * Builds a playlist with the fixed id "test:list". Each name goes in as both of the first two
     * arrays, so it becomes the track's uri, as the last test checks with "chirp.wav".
     */
    private Playlist playlist(String... files) {
        Playlist.Builder builder = new Playlist.Builder("test:list", "list");
        return builder.addTracks(files, files, new String[0], new String[0]).build();
    }

    private void play(int index) {
        // An explicit intent naming the service. startService only queues it; settle() then
        // delivers it to onStartCommand.
        Intent intent = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        intent.putExtra(Host.PREFIX + "extra.TRACK_INDEX", index);
        host.app.startService(intent);
        host.settle();
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist playlist = playlist("bell.wav", "chirp.wav", "alarm.wav");
        service.setPlaylist(playlist);

        play(0);
        // First track ends and playback moves on to index 1.
        host.pass(Host.TRACK_MS);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With one-track repeat, the end of chirp.wav restarts it, so the index stays at 1.
        host.pass(Host.TRACK_MS);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // With all-tracks repeat, the end of the last track (index 2) wraps to index 0.
        host.pass(Host.TRACK_MS);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // With repeat off, the end of the last track stops playback.
        host.pass(Host.TRACK_MS);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void trackThatCannotBeOpenedIsReportedAsError() {
        final List<String> messages = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Host.PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after Host's constructor has reset the broadcast registry, so this receiver
        // lasts for the whole test.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(Host.PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        service.setPlaylist(playlist("missing.wav"));

        play(0);

        // Exactly one error broadcast, and its message names the file that failed.
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("missing.wav"));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void newTracksOfTheSamePlaylistKeepTheCurrentTrack() {
        Playlist playlist = playlist("bell.wav", "chirp.wav");
        service.setPlaylist(playlist);
        play(1);

        // The same playlist id with alarm.wav put in front: chirp.wav moves from index 1 to index
        // 2, and the current track follows it.
        AudioService.onPlaylistExpanded(playlist("alarm.wav", "bell.wav", "chirp.wav"));
        host.settle();

        assertEquals(3, service.getPlaylist().size());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("chirp.wav", service.getCurrentItem().uri);
    }
}
