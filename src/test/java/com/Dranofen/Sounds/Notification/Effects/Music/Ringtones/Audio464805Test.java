/*
 * Checks the launcher screen against the services it starts, with a fresh Host for each test.
 * launch() builds the activity from the launch intent and settles the host before returning. Each
 * test then drives the screen with host.perform word arrays, in the same vocabulary as AppStart's
 * steps. It settles again and asserts on views and on the AudioService that host.get returns.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The screen, started as the launcher starts it, with the services joined as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio464805Test {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /**
     * Uses the package manager's launch intent, so the activity gets the same intent the launcher
     * would send. Settling after setup lets queued work finish before any assertion.
     */
    private ActivityController<Audio464805> launch() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<Audio464805> controller = Robolectric.buildActivity(Audio464805.class, launch).setup();
        host.settle();
        return controller;
    }

    /**
     * The cast is unchecked, so the id must name a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsOneRowPerBundledSound() {
        Audio464805 activity = launch().get();

        assertEquals("Sounds", activity.getTitle().toString());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio464805_track_titles);
        // getChildCount counts only rows that are laid out, so this equality holds only while
        // every bundled title fits on the screen.
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void tappedRowPlaysThroughTheService() {
        Audio464805 activity = launch().get();

        host.perform(activity, new String[]{"tap", "2"});
        host.settle();

        AudioService service = host.get(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Chirp", service.getCurrentItem().title);
        assertEquals("Chirp", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // After host.pass(1000) the label must read "0:01", which formatTime gives for any value
        // from 1000 to 1999 ms.
        host.pass(1000);
        assertEquals("0:01", text(activity, R.id.time_current));
    }

    @Test
    public void launchLeavesAnotherPlaylistPlaying() {
        AudioService service = host.get(AudioService.class);
        // Sets and plays a one-track playlist with another name before the screen opens. The
        // asserts then require that launching keeps that playlist playing instead of replacing it.
        service.setPlaylist(new Playlist.Builder("test:other", "other")
                .addTracks(new String[]{"chirp.wav"}, new String[]{"Chirp"}, new String[0], new String[0]).build());
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        // Index 0 is that playlist's only track.
        play.putExtra(Host.PREFIX + "extra.TRACK_INDEX", 0);
        host.app.startService(play);
        host.settle();

        launch();

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("other", service.getPlaylist().name);
    }

    @Test
    public void draggedSeekBarMovesThePausedTrack() {
        Audio464805 activity = launch().get();
        host.perform(activity, new String[]{"tap", "3"});
        host.settle();
        host.perform(activity, new String[]{"click", "Pause"});
        host.settle();

        // Seeks while paused: the state must stay Paused, and both the position and the label must
        // move to exactly one second.
        host.perform(activity, new String[]{"seek", "1000"});
        host.settle();

        AudioService service = host.get(AudioService.class);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(1000, service.getPosition());
        assertEquals("0:01", text(activity, R.id.time_current));
    }

    @Test
    public void repeatAndShuffleModesSurviveARestart() {
        ActivityController<Audio464805> controller = launch();
        host.perform(controller.get(), new String[]{"click", "Repeat"});
        host.perform(controller.get(), new String[]{"click", "Shuffle"});
        controller.pause().stop().destroy();

        // The activity is destroyed and a new Host made before relaunching. The asserts expect one
        // click on Repeat to give ONE_TRACK and one on Shuffle to give SHUFFLE after that restart.
        host = new Host();
        launch();

        Playlist playlist = host.get(AudioService.class).getPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void shareSendsThePlayingOrLongPressedTrackAsText() {
        Audio464805 activity = launch().get();
        host.perform(activity, new String[]{"tap", "2"});
        host.settle();

        host.perform(activity, new String[]{"menu", "share"});
        // getNextStartedActivity removes the next started intent from the queue, so each call
        // picks up the intent started by the action just before it.
        Intent playing = shadowOf(activity).getNextStartedActivity();
        host.perform(activity, new String[]{"longpress", "3", "Share"});
        Intent pressed = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, playing.getAction());
        assertEquals("text/plain", playing.getType());
        assertEquals("Listening to Chirp", playing.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Listening to Alarm", pressed.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTitleAndDescriptionOfEachBundledSound() {
        Audio464805 activity = launch().get();

        host.perform(activity, new String[]{"longpress", "1", "Track info"});
        // Waits until an AlertDialog is the latest dialog instead of checking right after the long
        // press.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Bell", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A single bell tone that fades out.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // A bundled sound has no artist, album, year or server status, so those views must be
        // hidden.
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }

        host.perform(activity, new String[]{"click", "OK"});
        host.settle();
        host.perform(activity, new String[]{"longpress", "3", "Track info"});
        // Reuses the view from the first dialog. The second long press is expected to refill that
        // same title view with "Alarm".
        TextView title = info.findViewById(R.id.title_text);
        host.await(() -> title.getText().toString().equals("Alarm"));
        assertEquals("Alarm", title.getText().toString());
    }

    @Test
    @Config(shadows = ShadowTrackList.class)
    public void trackInfoFetchGoesOnAfterARotationWhileTheListLoads() {
        ShadowTrackList.extraTracks.add(new String[]{"http://127.0.0.1:9/remote.mp3", "Remote", "A remote track", "audio"});
        ActivityController<Audio464805> controller = launch();
        // Waits until the playlist manager has broadcast PLAYLIST_SAVED before the long press.
        host.await(() -> host.broadcasts.contains("Audio464805.PlaylistManager.broadcast.PLAYLIST_SAVED"));

        // The paused executor holds the track-info task started by the long press, so it cannot
        // finish before the rotation.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        host.perform(controller.get(), new String[]{"longpress", "1", "Track info"});
        controller.recreate();
        // Android shows the managed dialog that was showing again; Robolectric leaves that out.
        controller.get().showDialog(3);
        // Runs the held work only after the activity is recreated, so the result must reach the
        // new dialog. reset then restores the default executor.
        background.runAll();
        ShadowPausedAsyncTask.reset();
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Bell", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
