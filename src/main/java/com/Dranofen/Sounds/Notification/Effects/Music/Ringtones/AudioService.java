/*
 * Runs MediaPlayer playback for one Playlist at a time and announces state, track, position and
 * errors as local broadcasts. Start intents drive play, pause, stop, previous and next. A PLAY for
 * a playlist the service does not hold is parked in pendingPlay while its PendingIntent asks a
 * loader for that playlist, and takePlaylist later posts the loaded playlist to the main thread to
 * carry the PLAY out. Each track start releases the old player, builds a new one and prepares it
 * asynchronously; onPrepared begins playback and onCompletion either advances or stops.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer and reports its state in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * Automatic advances since the screen last took over the playlist.
     */
    public int autoAdvanceCount;
    private boolean autoAdvance;

    /**
     * Main-looper handler, so playlists delivered from the manager's thread are applied on the
     * main thread, where onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    /**
     * Mirrored into playlist.playerState by setState and setPlaylist.
     */
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * A PLAY that waits for the manager to load its playlist.
     */
    private Intent pendingPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only while it still points here, so a newer instance registered by a later
        // onCreate is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through every branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loads first when the request names a playlist, carries a loader, and the service
            // holds no playlist or a different one. Example: holding "A", a PLAY for "B" parks the
            // intent and sends the loader, while a PLAY for "A" plays at once.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.uniqueId))) {
                // A newer pending PLAY replaces an older one; if the send fails there is nothing
                // left to wait for.
                pendingPlay = intent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                }
            } else {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A track starts only when the playlist reports a move; MANUAL marks a user step, as
            // opposed to TRACK_ENDED in onCompletion.
            if (playlist != null && playlist.previous()) {
                start(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to repeat these
        // commands.
        return START_NOT_STICKY;
    }

    /**
     * These getters let other code build intents for this service without the private constants.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Resumes the paused track when it is the one asked for; otherwise starts that track.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resuming needs a prepared player paused on the same index holding the same track, since
        // onNewPlaylist can replace the items at that index while paused.
        if (state == State.Paused && prepared && playlist.isCurrentIndex(index)
                && AudioItem.same(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        start(index);
    }

    private void start(int index) {
        // The old player is released before the index changes, so a failure below leaves no old
        // track running.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Assets are opened as a descriptor at an offset inside the APK; the descriptor can be
            // closed as soon as setDataSource returns.
            if (currentItem.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(currentItem.getAssetPath(playlist.folder));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
        } catch (IOException | RuntimeException e) {
            release();
            setState(State.Stopped);
            broadcastError(e.toString());
            return;
        }
        // Listeners get Preparing, the new title and TRACK_CHANGED before prepareAsync; onPrepared
        // later moves the state to Playing.
        setState(State.Preparing);
        broadcastNowPlayingText();
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track pauses; a request during Preparing is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        release();
        setState(State.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Position and duration read -1 until the next onPrepared.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * With ONE_TRACK the track plays again; with AUTOMATIC the next one in play order follows,
     * as far as the repeat mode allows. Otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && (playlist.afterPlay == Playlist.AfterPlay.AUTOMATIC
                || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
                && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            // Each advance that moves on adds one to autoAdvanceCount.
            autoAdvanceCount++;
            setAutoAdvance(true);
            start(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        stop();
        broadcastError("Unable to play " + (currentItem != null ? currentItem.title : "")
                + " (" + what + ", " + extra + ")");
        return true;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        return hasTrack() && currentItem.type.isLiveStream();
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    boolean hasTrack() {
        return player != null && currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        if (hasTrack() && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // The fallback string also covers a loaded track whose title is empty.
        return getString(R.string.no_track);
    }

    int getPosition() {
        // -1 whenever the player is not prepared, including while stopped or preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // Seeks are dropped until the player is prepared; the broadcast carries the requested
        // position, not the one the player settles on.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist mirrors the current state at once, so readers of playerState need
            // not wait for the next change.
            playlist.playerState = state;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether the track now playing was reached by an automatic advance.
     */
    void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        // A loaded playlist and an expanded one are handled alike through takePlaylist.
        takePlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        takePlaylist(expanded);
    }

    /**
     * Called from the manager's thread. A running service holding the same playlist takes its
     * tracks, keeping the current track; a PLAY waiting for this playlist plays now.
     */
    private static void takePlaylist(final Playlist newPlaylist) {
        final AudioService service = instance;
        // Without a running service the playlist is dropped; pendingPlay only exists in a running
        // instance anyway.
        if (service == null || newPlaylist == null) {
            return;
        }
        // Posted to the main handler so that pendingPlay and playlist change on the main thread,
        // as they do in onStartCommand.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.onNewPlaylist(newPlaylist);
            }
        });
    }

    private void onNewPlaylist(Playlist newPlaylist) {
        Intent waiting = pendingPlay;
        // A PLAY waiting for this playlist id takes priority: the playlist replaces the current
        // one and the requested index plays.
        if (waiting != null && EqualsUtil.areEqual(waiting.getStringExtra(EXTRA_PLAYLIST_ID),
                newPlaylist.uniqueId)) {
            pendingPlay = null;
            setPlaylist(newPlaylist);
            play(waiting.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (playlist != null && playlist != newPlaylist && playlist.isSame(newPlaylist)) {
            playlist.items = newPlaylist.items;
            playlist.shuffleOrder = null;
            // When the playing track is not in the new list, the index stays where it was.
            for (int i = 0; currentItem != null && i < playlist.size(); i++) {
                if (AudioItem.same(currentItem, playlist.getItem(i))) {
                    playlist.setCurrentIndex(i);
                    break;
                }
            }
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, as the cache services' broadcasts do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
