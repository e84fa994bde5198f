/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService, and lets the user
 * make a track the ringtone, notification or alarm sound through SetRingtoneService. The playlist
 * is either built directly from string-array resources or loaded and expanded in the background by
 * Audio464805_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three local
 * receivers, and onStop saves the playlist, unbinds both services and unregisters the receivers,
 * so the service references are only dependable between those two calls. The playlist field is the
 * shared state: click handlers, receivers and CacheRefreshTask all read it, and the service
 * connection may swap it for the service's own equivalent instance. Shuffle and repeat modes are
 * kept in shared preferences and copied into both the local and the service playlist.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport and mode buttons, and as the item-click
 * listener and context-menu builder handed to AudioListAdapter, so list taps and long-presses come
 * back into playTrackAt and onContextItemSelected.
 */
public class Audio464805 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.ContextMenuBuilder {

    /**
     * Position of this class in the activity_000_classes array, found by name in onCreate; it
     * stays -1 when no entry matches, and the share handlers pass it to ActivityTitles.getTitle
     * for the fallback share text.
     */
    int activityIndex = -1;

    private static boolean sEnabled = true;

    // Request code pending while asking for a permission.
    private int pendingPermRequest = -1;
    // Index of the track to set once the permission is granted.
    private int pendingPermPosition = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour for the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when that swatch is not -1.
     */
    private int toolbarColor;

    /**
     * One Toast is created lazily and reused by showToast, so quick repeated mode changes replace
     * the visible text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * The starting value is replaced by applyThemeColors, which onCreate runs before any button is
     * tinted; the two colours tint the active and inactive states of controls and mode indicators.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Playlist to be played.
    private Playlist playlist;

    /**
     * Set only in onServiceConnected from the binder's serviceRef and cleared in onDestroy; most
     * handlers check it for null because user actions can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Together these two flags stop onStart from binding twice: serviceBindRequested covers the
     * gap between bindService and the connection callback, and onStop unbinds when either one is
     * set.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef; the
            // null checks that follow guard the case where that lookup yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;

            // Reflect the new state on the UI.
            refreshControls();

            // When the service is already paused on this playlist, the current-time label starts
            // blinking so a reattached screen still shows the paused state.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // isSame decides equivalence, not identity; adopting the service's instance
                    // makes the screen and the service share one current index, shuffle order and
                    // player state from here on.
                    if (playlist.isSame(servicePlaylist)) {
                        // Replace the current playlist with the one held by the service.
                        playlist = servicePlaylist;
                        // Resetting the auto-advance counter and turning auto-advance off keeps a
                        // reconnect from letting the service move on to further tracks by itself.
                        audioService.autoAdvanceCount = 0;
                        audioService.setAutoAdvance(false);

                        // Update the adapter with the new playlist.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // There is no current playlist in the service, so set this one as the
                    // current one, but don't play it.
                    audioService.setPlaylist(playlist);
                    // Same reset as in the adopt branch, so a playlist just handed to a stopped
                    // service does not begin advancing on its own.
                    audioService.autoAdvanceCount = 0;
                    audioService.setAutoAdvance(false);
                }

                // An explicit track index from the launching intent wins over plain first-track
                // autoplay. Both flags are cleared so autoplay happens at most once per launch.
                // As in refreshPlaylistView, autoplay never interrupts playback: it starts only
                // when the service is stopped, or paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // Autoplay requested at the specified position.
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Cleared even when mayAutoPlay was false. Example: the intent asks for track
                    // 3 while the service plays another playlist; nothing starts, both flags drop,
                    // and a later refreshPlaylistView returns early instead of retrying.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first item.
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Runs last because getEffectiveShuffleMode and getEffectiveRepeatMode may fall back
            // to the service's modes, which are only reachable now that the service is connected.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // after a disconnect still reaches the old object.
            serviceConnected = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Set from the bindService result in onStart and again on connection; onStop uses it to decide
     * whether to unbind and to drop audioCacheService.
     */
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // For audio, we use a customized cache.
            // If the service already has a different cache file open, that file is saved and
            // closed before this one is opened, so its entries reach disk first.
            String cacheFilename = "audio_cache.dat";
            // The filename is fixed, so this check always passes; three cases follow: no cache map
            // yet opens the file, an open map with a blank key switches with true, and an open map
            // under another key is saved first and then switched.
            if (cacheFilename.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!cacheFilename.equals(audioCacheService.currentKey)) {
                        // A blank current key means nothing named is open, so there is no earlier
                        // file to save before switching.
                        if (audioCacheService.currentKey == null
                                || audioCacheService.currentKey.length() <= 0) {
                            audioCacheService.switchCache(cacheFilename, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentKey);
                            audioCacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(cacheFilename, false);
                }
            }

            // Load and merge deprecated cache data.
            // Entries from this per-activity cache file are merged into the shared one by
            // AudioCacheLoader, which is also asked to delete the file. The request is skipped
            // once isMarkedNotFound reports the merge done, or when this file is the one already
            // open.
            String deprecatedFilename = "Audio464805_cache.dat";
            if (deprecatedFilename.length() > 0
                    && !AudioCacheService.isMarkedNotFound(audioCacheService, deprecatedFilename)
                    && !deprecatedFilename.equals(audioCacheService.currentKey)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        deprecatedFilename);
                intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The cache's records are checked against the files and the player.
            refreshTask = new CacheRefreshTask();
            // The task reads playlist, audioService and audioCacheService through this reference,
            // so it has to be set before execute starts doInBackground.
            refreshTask.activity = Audio464805.this;
            refreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping cacheObserver here pairs with the unbind; audioCacheService itself is only
            // nulled in onStop.
            cacheBound = false;
            cacheObserver = null;
        }
    };
    /**
     * Kept so onStop can cancel a refresh that is still walking the playlist when the screen goes
     * away.
     */
    private CacheRefreshTask refreshTask;
    private CacheObserver cacheObserver;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
     * null field means that receiver is not registered at the moment.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // Progress bar at the bottom of the screen.
    private SeekBar seekBar;

    // Current time display, appears next to the progress bar.
    private TextView currentTimeView;
    // Total time display, appears next to the progress bar.
    private TextView totalTimeView;
    /**
     * Cached title view; nulling it makes setTrackTitle look it up again, and refreshControls
     * treats a null value as a cue to reload the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Last text put into the title view, kept even when the view is missing so it can be saved in
     * instance state and restored in onCreate.
     */
    private String statusText;

    /**
     * updatePlayPauseButtons shows exactly one of these two at a time: pause while this playlist
     * is playing, play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    // Whether or not to show the progress when the refresh item shows up in the menu.
    private boolean progressWhenReady;
    // Whether or not the refresh menu item is shown.
    private boolean refreshNeeded;
    /**
     * When true the playlist comes through Audio464805_PlaylistManager: it is loaded in onCreate,
     * saved in onStop and reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * These four switches are fixed true here; they gate both which entries buildContextMenu adds
     * and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // If true, will play the first track of the playlist once possible.
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * cleared once autoplay has been considered.
     */
    private int autoPlayTrack = -1;
    // Current rotation of the display.
    private int displayRotation = -1;

    private boolean retainingConfig;

    private boolean blinkVisible = false;
    /**
     * The runnable only flips the label between visible and invisible on each tick; startBlinking
     * posts it through the Blinker's handler at its interval and stopBlinking ends it.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily by setCurrentTime, so a tick can fire before it exists and
            // must then do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run UI
     * work on that thread.
     */
    private final Handler handler = new Handler();
    // For displaying current position of currently playing track.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposted on the seek bar every 1000 ms while the service reports playing; it stops
            // once playback halts, the service is gone, or onStop nulls seekBar.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getPosition();
                // A position of -1 means the service has none; the label then reads 0:00 instead
                // of a formatted time.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeUtils.formatTime(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Update every second.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Whether the track info dialog is showing.
    boolean showingTrackInfo;
    // Contents of track info.
    String trackInfoTitle;
    /**
     * The six track-info strings are filled by setTrackInfo, saved and restored with instance
     * state, and read by onPrepareDialog, which hides any section whose text is empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // View for track info dialog.
    private View trackInfoView;
    // Scroll position on the track info dialog.
    int trackInfoScrollY;
    // The track whose info is being fetched.
    AudioItem pendingTrackItem;
    // Task fetching the track info.
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status fetch gave empty info; volatile because task
     * callbacks and the main thread both touch it, and it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission; the result code is not consulted, the permission is checked
     * again directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission now granted: go on to the storage step with the request type and
                // track position saved before leaving the screen.
                if (pendingPermRequest != -1 && pendingPermPosition != -1) {
                    requestStoragePermissionAndSet(pendingPermRequest, pendingPermPosition);
                }
            } else {
                // User chose not to grant permission.
                pendingPermRequest = -1;
                pendingPermPosition = -1;
            }
        }

        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id of the transport and mode buttons wired up in onCreate; a click
     * from any other view matches no branch and does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int buttonId = v.getId();

        // Pushes the local playlist into the service before starting it, then sends the play
        // action with the playlist's current index (0 when there is no playlist) and player type
        // 0.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                // Always use the current playlist for play.
                audioService.setPlaylist(playlist);
                audioService.autoAdvanceCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // When the service holds this playlist it moves the track itself; otherwise only the
            // local cursor moves, the list is redrawn and nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Previous item in the current playlist.
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Next item in the current playlist.
                if (playlist != null) {
                    // MANUAL tells the playlist the step came from the user rather than from the
                    // end of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Two-state toggle between SEQUENTIAL and SHUFFLE, based on the effective mode so it
            // matches the indicator even before the service connects.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Three-step cycle. Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and
            // ALL_TRACKS returns to OFF, each with its own toast.
            switch (getEffectiveRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context entries come from buildContextMenu: the group id picks the action and the item id
     * carries the track position; an item id of -1 is left to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // itemId is the position of the long-clicked track.
        int groupId = item.getGroupId();
        // Setting a sound takes two permissions in turn: first the system write-settings
        // permission, then WRITE_EXTERNAL_STORAGE, both driven by the request code 1, 2 or 3 and
        // the track position.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String shareText = describeTrack(shareItem);
                            // describeTrack yields the share text; if it comes back empty the
                            // activity title is used instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Track info.
                if (playlist != null) {
                    // The chosen item is parked in pendingTrackItem and the progress dialog shown;
                    // onPrepareDialog for id 3 then starts the fetch for that item.
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play when done.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Only downloadable, non-live tracks can be fetched; otherwise the entry does
                    // nothing.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next,
                        // since the platform matches PendingIntents by request code and intent
                        // without looking at extras; shared codes would let one replace another.
                        int requestCode = RequestCodes.next();
                        String title = track.title;

                        // This play intent is not started now; it is wrapped in a PendingIntent
                        // that the cache side fires once the download finishes.
                        Intent playIntent = new Intent("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            playIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                    playlist.uniqueId);
                        }
                        playIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio464805_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                    title);
                        }

                        // Lets the player reload the playlist if the current one is no longer valid.
                        Intent loadPlaylistIntent =
                                Audio464805_PlaylistManager.createLoadIntent(this,
                                        "Audio464805_playlist.json");
                        // A second PendingIntent that reloads Audio464805_playlist.json travels
                        // with the play request, so the player can rebuild the playlist if the one
                        // it holds is stale.
                        playIntent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylistIntent, 0));

                        PendingIntent pendingAutoPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingAutoPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same data goes through a DOWNLOAD intent that starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.uri, false,
                                        true, pendingAutoPlayIntent);
                            } else {
                                // To use when cache service is not bound.
                                Intent intent = new Intent(
                                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra(
                                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                        pendingAutoPlayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Enqueue without auto playing.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Queue a download with autoplay off; the unbound path sends the DOWNLOAD
                        // action with AUTOPLAY false instead of calling the service.
                        if (audioCacheService == null) {
                            // To perform when cache service is not bound.
                            Intent intent = new Intent(
                                    "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra(
                                    "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            audioCacheService.enqueueDownload(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        String uri = track.uri;
                        // Only a QUEUED or DOWNLOADING record is cancelled; the request goes to
                        // FileDownloader with a timestamp and the cache file currently open.
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.State status = audioCacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
                                Intent intent = new Intent(
                                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra(
                                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        uri);
                                intent.putExtra(
                                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra(
                                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentKey);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Play from the specified item.
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.autoAdvanceCount = 0;
                    audioService.setAutoAdvance(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.autoAdvanceCount = 0;
                    audioService.setAutoAdvance(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Reset position.
                if (audioService != null && playlist != null) {
                    boolean doReset = false;
                    // For the current track the service seeks to 0 and the stored resume position
                    // is zeroed; for any other track only the stored resume position is zeroed,
                    // which needs the cache service bound.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.autoAdvanceCount = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setResumePosition(playlist.getCacheKey(itemId), 0);
                        }
                        doReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getCacheKey(itemId), 0);
                        doReset = true;
                    }

                    // The list is redrawn so rows that show resume progress reflect the reset.
                    if (doReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete from the cache.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            // To perform when cache service is not bound.
                            Intent intent = new Intent(
                                    "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    track.uri);
                            startService(intent);
                        } else {
                            // The unbound path sends a DELETE intent so the cache service performs
                            // the same removal after it starts.
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including when its flag is off or its checks fail and
        // nothing happens.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before onStart, which registers the three receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio464805_activity_title);

        // Inflate the music controls layout and insert them into the frame.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // With NO_ID the inflated layout keeps the id its own root declares instead of taking
            // a new one from the stub.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            if (musicControlsStub.inflate() == null) {
                // Unable to inflate music controls layout.
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not cached and wired with null checks, since the controls
        // layout may be missing.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Use a linear layout manager.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter's content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Automatically determine the current index.
        if (activityIndex == -1) {
            // The array lists class names relative to the package, so each is prefixed with the
            // package name plus a dot before comparing with this class's full name; the labelled
            // break leaves the block at the first match.
            String[] activityNames = getResources().
                    getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            gotActivity:
            {
                for (int index = 0; index < activityNames.length; index++) {
                    if (className.equals(packageName + activityNames[index])) {
                        activityIndex = index;
                        break gotActivity;
                    }
                }

                // Reached only when no name matched, leaving the index at -1.
                activityIndex = -1;
            }
        }

        boolean shouldFetchTrackInfo = false;

        if (savedInstanceState != null) {
            // A dialog that was open, or a fetch that was still pending, when the activity was
            // recreated means track info must be fetched or shown again.
            shouldFetchTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = shouldFetchTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                shouldFetchTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once, before the service reconnects and
            // refreshControls runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Retrieve extras from the intent.
        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only to a fresh launch that did not come from the notification.
        // Example: rotating the screen passes a saved state, so playback is not restarted.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // The manager is already working, so no new load is sent; its result arrives as a LOADED
        // or EXPANDED broadcast. On a fresh create expandability is worked out here, otherwise it
        // was restored above.
        if (Audio464805_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            if (Audio464805_PlaylistManager.isExpanding(this)) {
                // While expanding, the refresh item shows progress; if the menu is not built yet,
                // showRefreshMenu only sets progressWhenReady for onCreateOptionsMenu.
                showRefreshMenu();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Force a reload while track info is being shown or fetched.
                loadPlaylist(!showingTrackInfo && !shouldFetchTrackInfo
                        ? Audio464805_PlaylistManager.ONE_DAY_MILLISECS : 0L);
            } else {
                // A plain playlist is built in place from four parallel resource arrays of files,
                // titles, descriptions and types, tagged with this class name as parent id and the
                // current effective modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio464805/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio464805_track_files),
                        resources.getStringArray(R.array.Audio464805_track_titles),
                        resources.getStringArray(R.array.Audio464805_track_descriptions),
                        resources.getStringArray(R.array.Audio464805_track_types));
                builder.afterPlay = Playlist.AfterPlay.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.parentPlaylistUniqueId = getClass().getName();
                playlist = builder.build();
                // audioService is still null this early, so refreshPlaylistView only installs the
                // adapter and autoplay waits for onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad views.
        AdManager.loadContentAd(this,
                findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 shows fetch progress; content is not set
     * here but in onPrepareDialog, which runs every time a dialog is shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Create the view for track information for displaying in a dialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;
            case 3:
                // Show "Getting track info..." dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds it anew and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share becomes a permanent toolbar action when enabled; the refresh item is kept only while
     * refreshNeeded, and a progress request deferred by showRefreshMenu is applied now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This is the base class's three-argument overload rather than the standard one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads that load late are placed into the same content ad layout as in onCreate.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch task is cancelled first so its callback does not post dialogs to a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        // Cancel the track info task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Handle item selection.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the scroll position, then rebuilds the playlist from resources through
            // the manager, which answers with PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListState();
                openPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The three repeat entries need a playlist; without one they report unhandled and
                // fall to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                // The share text comes from the service's now-playing text when a track is loaded,
                // skipping the no-track placeholder, with the remote uri appended after a space;
                // then from the local current item; and last from the activity title.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0
                            && !name.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, name);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasRemoteUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // List scroll position and current track are written whenever the screen leaves the
        // foreground, so restoreListPosition can use them later.
        saveListState();

        retainingConfig = false;
    }

    /**
     * For id 2 the saved strings are written into the view; for id 3 the fetch for
     * pendingTrackItem is started here, as this runs each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing to fill when the info is no longer meant to show or the view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the no-title text instead.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Show the artist field only if there is information specified.
            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // Each optional section is a heading, a divider line and a text view, all shown
            // together when the field has text and all gone when it is empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            // Show the album field only if there is information specified.
            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumTitle != null) {
                    albumTitle.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumTitle != null) {
                    albumTitle.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            // Year uses the same three-part show or hide rule; setTrackInfo sets it to an empty
            // string, so it stays hidden for info fetched here.
            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearTitle != null) {
                    yearTitle.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearTitle != null) {
                    yearTitle.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            // This section carries the stream status text that setTrackInfo builds from the
            // fetched info.
            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastTitle != null) {
                    shoutcastTitle.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastTitle != null) {
                    shoutcastTitle.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionTitle != null) {
                    descriptionTitle.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so scrolling happens after the dialog lays out the new
                        // description; before layout the scroll view has no content height to move
                        // into.
                        scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Scroll to where we last left before the dialog was recreated.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            } else {
                if (descriptionTitle != null) {
                    descriptionTitle.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                // Nothing to fetch; dismiss the progress dialog.
                if (handler != null) {
                    // The dialog is removed in a posted runnable so it runs after the current
                    // showDialog call finishes.
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }

                return;
            }
            if (item.type.isLiveStream()) {
                // Don't repeatedly fetch the same bad status page.
                if (isNewStatus(item.uri)) {
                    // Live streams fetch their status page; a uri that already gave empty info is
                    // not fetched again and shows empty info at once.
                    pendingTrackItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                    trackInfoTask = task;
                    // The callback goes to showTrackInfo, which clears the task fields and posts
                    // the UI work to the handler.
                    task.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                pendingTrackItem = item;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                // Asset tracks are opened from the app's assets, with the playlist folder as a
                // prefix when it is set. Example: folder "tones" and uri "a.mp3" open
                // "tones/a.mp3". A dialog restored while the playlist still loads has no folder.
                if (item.isAsset()) {
                    // Asset files are opened through an AssetFileDescriptor handed to the task
                    // rather than by uri.
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoTask = task;

                    try {
                        String filePath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filePath = folder + "/" + filePath;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // Opening failed: fetch state is cleared and empty info shown through the
                        // handler, leaving the progress dialog to be removed there.
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                        }
                    }
                } else {
                    // Any other uri is passed as a string to UriTrackInfoTask.
                    UriTrackInfoTask task = new UriTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Menus can be built before the service connects, so the checked shuffle and repeat entries
     * are set here from the effective modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        MenuItem subMenuItem;
        int itemId;

        // Set the shuffle mode dynamically, in case the service got connected later than
        // onCreateOptionsMenu().
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks shuffle-off; any other mode checks shuffle-on.
                itemId = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Set the repeat mode dynamically, in case the service got connected later than
        // onCreateOptionsMenu().
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                // ONE_TRACK and ALL_TRACKS map to their entries; any other mode checks repeat-off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermissionAndSet, and pendingPermPosition holds the
        // track position. An empty grantResults, as when the request is
        // interrupted, counts as denial.
        switch (requestCode) {
            // Each granted code sets the matching sound type for the saved position; a denial sets
            // nothing.
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, including ones passed to the base class.
        pendingPermRequest = -1;
        pendingPermPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only managed playlists are reloaded on restart: EXPANDED triggers a new expansion from
        // resources, SAVED a load accepting data up to a day old, and any other status nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Audio464805_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                openPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(Audio464805_PlaylistManager.ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrackItem is stored only while a fetch is pending; its presence makes onCreate
        // fetch again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position of the track info dialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh-progress, refresh-needed and expandable flags let onCreate rebuild the menu
        // state without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService.
        if (!serviceConnected && !serviceBindRequested) {
            // The flag is set before binding so a second onStart before the connection arrives
            // does not bind again; BIND_AUTO_CREATE creates the service when needed.
            serviceBindRequested = true;

            Intent intent = new Intent("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService.
        if (!cacheBound) {
            Intent intent = new Intent("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            // cacheBound takes the bindService result, so a bind that fails is tried again on the
            // next start.
            cacheBound = bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Receive updates about play/pause states and position changes.
        if (audioServiceReceiver == null) {
            // The filter covers all five service broadcasts handled by AudioServiceReceiver, and
            // CATEGORY_DEFAULT is added.
            IntentFilter filter = new IntentFilter("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Initialize receiver for set ringtone.
        if (setRingtoneReceiver == null) {
            // Both ringtone results are received, though SetRingtoneReceiver changes nothing on
            // screen.
            IntentFilter filter = new IntentFilter("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Initialize receiver for playlist manager.
        if (playlistManagerReceiver == null) {
            // Every playlist manager result is received; SAVED is matched by the filter but
            // PlaylistManagerReceiver does nothing with it.
            IntentFilter filter = new IntentFilter("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs at the end so the controls show a disabled, no-track state until the service
        // connects.
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Don't save the playlist if it's currently being saved.
        if (playlistExpandable && !Audio464805_PlaylistManager.isSaving(this)) {
            // Saving comes before unbinding; savePlaylist hands the current playlist to the
            // manager through a static setter before starting it.
            savePlaylist();
        }

        // Cancel the refresh task if it's running.
        if (refreshTask != null) {
            // The refresh task reads service fields that are nulled just below, so it is cancelled
            // first.
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbind the audio service, also when it has not connected yet or has disconnected.
        if (serviceConnected || serviceBindRequested) {
            // Unbinds also while the connection is only requested, so a bind still in flight is
            // not left pending.
            unbindService(audioServiceConnection);

            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // Nulled here so handlers running while stopped take the intent-based paths that start
            // the cache service.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up afresh; a null seekBar also
        // ends progressRunnable's reposting.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio464805_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The same array onCreate scans to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means none is available and the bar keeps its colour; textColor is passed on,
     * where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * First permission step: the request and position are stored, and on OK the system
     * write-settings screen for this package opens, reporting back to onActivityResult with code
     * 50. Any other answer clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermRequest = requestCode;
        pendingPermPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog uses one listener for both buttons, so which tells OK
                        // apart from cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.Dranofen.Sounds.Notification.Effects.Music.Ringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings was granted at install, so only newer versions
        // ask.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, which lets callers pass null to change a mode
        // without a toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to a display name; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        final int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        // Only a fully mounted state counts; a read-only mount fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhone() {
        TelephonyManager tm =
                (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // blocks the ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Works out active and inactive tint colours, then applies them: transport buttons and time
     * labels get the active colour, and the shuffle and repeat indicators start inactive until
     * their update methods recolour them.
     */
    private void applyThemeColors(int textColor) {
        int toolbarTheme;

        if (textColor == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                        this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }
        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // colour only when a toolbar theme is found.
        inactiveColor = activeColor;

        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(
                    this, toolbarTheme), activeColor);
        }

        // Apply the color to all drawable buttons.
        ImageView v;

        v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
     * indicator, and persists the mode under PLAYLIST_MODE with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy the shuffle order when both playlists have the same size.
                boolean shouldStoreOrder = false;
                // The service copies the local order when the sizes agree or it has no items.
                // Example: 10 local and 10 service tracks copy the order; 10 local and 8 service
                // tracks make the service shuffle its own list.
                if (playlist != null && playlist.shuffleOrder != null
                        && (audioPlaylist.items == null || audioPlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == audioPlaylist.items.size())) {
                    audioPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shouldStoreOrder = true;
                }

                if (!shouldStoreOrder) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * SEQUENTIAL gets the plain icon in the inactive tint and SHUFFLE the active tint; any other
     * value is drawn inactive and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        boolean shuffleOn;

        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleOn = false;
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                shuffleOn = true;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(shuffleOn ? activeColor : inactiveColor,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is told first, then the local playlist, so both use the new mode; the mode is
     * persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, and
     * the final tint marks whether repeat is on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        boolean repeatOn;

        switch (repeatMode) {
            case OFF:
                repeatOn = false;
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                repeatOn = true;
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                repeatOn = true;
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(repeatOn ? activeColor : inactiveColor,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * confirmListener is attached to both OK and cancel, so it must check which button fired;
     * cancelListener covers back-press or touching outside.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The stored preference wins. Because loadRepeatModePref falls back to OFF, the playlist and
     * service modes are consulted only when no preferences object is available.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as the repeat mode: preference first, with SEQUENTIAL as the stored default, and
     * the playlist or service only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Asks the manager to load Audio464805_playlist.json, passing the largest acceptable age of
     * stored data in milliseconds; callers pass ONE_DAY_MILLISECS or 0.
     */
    private void loadPlaylist(long fetchDataInterval) {
        Intent intent = new Intent(
                "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.action.LOAD",
                null, this, Audio464805_PlaylistManager.class);
        intent.putExtra(
                "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio464805_playlist.json");
        intent.putExtra(
                "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                fetchDataInterval);
        startService(intent);
    }

    /**
     * Modes live in this named preferences file, while list position uses the per-activity file
     * from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same as the repeat preference: an unknown stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.action.SAVE",
                null, this, Audio464805_PlaylistManager.class);
        intent.putExtra(
                "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio464805_playlist.json");
        // The manager reads the playlist from this static slot, so it is set before startService.
        Audio464805_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service holds a playlist equivalent to this one; it does not check whether
     * anything is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service is absent or on another playlist everything resets to a disabled no-track state.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when no view is cached, nothing is set, or the no-track
            // placeholder shows, so an error message set by a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeUtils.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            // A duration of -1 shows 0:00 for the total.
            if (duration != -1) {
                setTotalTime(TimeUtils.formatTime(duration));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Starts the one-second progress updates that progressRunnable keeps going while
                // playback continues.
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act; the service seeks only when it plays this playlist, but the
                // time label follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeUtils.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlayPauseOn) {
        // A true request only counts while the service plays this playlist, so a track from
        // another screen never shows the pause button here.
        isPlayPauseOn = isPlayPauseOn && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayPauseOn) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayPauseOn) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup so the text survives into saved state even when the view
        // is not there yet.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Makes the current time blink while paused.
    private void startBlinking() {
        // The running flag stops a second post of the blink runnable, which would make it toggle
        // twice per interval.
        if (blinkTask != null) {
            if (!blinkTask.running) {
                blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.interval);
                blinkTask.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Needs the time view to exist; it is left visible so blinking never ends with the label
        // hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * The path is mapped through the cache service before checking the file, so the check fails
     * whenever the cache service is unbound or the path is empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Second step: writing the sound needs WRITE_EXTERNAL_STORAGE. If that is already granted, the
     * sound is set at once. Otherwise the system request ends in onRequestPermissionsResult, which
     * reads the track position from pendingPermPosition. Request codes 1, 2 and 3 stand for
     * ringtone, notification and alarm.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        // Stored first because the rationale dialog and onRequestPermissionsResult read these
        // fields later instead of the arguments.
        pendingPermRequest = requestCode;
        pendingPermPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, the system request is sent only after
            // the user confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation before requesting the permission again.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Audio464805.this,
                                                    new String[]{
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingPermRequest);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingPermRequest = -1;
                                            pendingPermPosition = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermRequest = -1;
                                    pendingPermPosition = -1;
                                }
                            });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission granted.
            switch (requestCode) {
                // Already granted: the sound is set at once and the pending fields cleared, as no
                // result callback will follow.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermRequest = -1;
            pendingPermPosition = -1;
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * a phone for the ringtone type; the first failure shows a toast and stops. The work is done
     * by SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                // Live streams can't be used as ringtones.
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // Without telephony, a ringtone can't be set.
            if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed without it.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            // The service gets the item, the playlist folder for resolving asset paths, and the
            // RingtoneManager type; it answers with RINGTONE_SET or ERROR.
            intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                    item);
            intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                    type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the local current index even with no service, then starts playback at that position.
     * The item is read from the adapter, so nothing plays when the adapter is missing or returns
     * no item.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Always use the current playlist for play.
            audioService.setPlaylist(playlist);
            // Auto-advance is reset and disabled before the play request so the new play does not
            // carry over an earlier advance count.
            audioService.autoAdvanceCount = 0;
            audioService.setAutoAdvance(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                    position);
            startService(intent);

            // Forces the title to be reloaded from the service by refreshControls.
            trackTitleView = null;

            // Bind to the service if that hasn't been done.
            if (!serviceConnected) {
                // Not connected yet: binding with the same play intent lets onServiceConnected
                // refresh the controls, so refreshControls is skipped here.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshControls();
        }
    }

    /**
     * Installs the adapter the first time and hands later playlists to it, restores the scroll
     * position, and runs the same autoplay rule as onServiceConnected; with no service yet the
     * autoplay flags stay set for the connection callback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean equalsCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                // Autoplay never interrupts playback: it starts only when the service is stopped,
                // or paused on another playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !equalsCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean equalsCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !equalsCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible, is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Player state and current index are stored alongside the list position in the
                    // same per-activity preferences.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored first-visible row, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; without the item yet,
     * progressWhenReady asks onCreateOptionsMenu to do it.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady so a menu built later does not show stale progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void openPlaylistFromResources() {
        // Expand the playlist in the background.
        Intent intent = new Intent(
                "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio464805_PlaylistManager.class);

        // An empty playlist carrying key, modes and parent id goes into the manager's static slot;
        // the manager fills it from the resource ids below, saves it, and answers with
        // PLAYLIST_EXPANDED.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio464805/playlist_0";
        builder.afterPlay = Playlist.AfterPlay.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.parentPlaylistUniqueId = getClass().getName();
        Audio464805_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio464805_track_files);
        intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio464805_track_titles);
        intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio464805_track_descriptions);
        intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio464805_track_types);
        intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio464805_playlist.json");

        // Save the playlist after expanding.
        intent.putExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // The application context is used for this intent so the request does not depend on this
        // activity's lifetime.
        startService(intent);

        showRefreshMenu();
    }

    // Hands the new playlist to the audio service, keeping the current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Compares the local playlist with the service's field by field when they are different
        // objects. If they differ and the service playlist is not even isSame with the new one,
        // the service is left alone; otherwise the new playlist gets the service's current track
        // position and player state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                Playlist current = playlist;
                boolean equal = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualsUtil.areEqual(servicePlaylist.key, current.key)
                                || !EqualsUtil.areEqual(servicePlaylist.uniqueId, current.uniqueId)
                                || !EqualsUtil.areEqual(servicePlaylist.title, current.title)
                                || !EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsUtil.areEqual(servicePlaylist.afterPlay, current.afterPlay)
                                || !EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.areEqual(servicePlaylist.parentId, current.parentId)
                                || !EqualsUtil.areEqual(servicePlaylist.items, current.items)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the one the service is
                    // playing; otherwise the playing item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        // The search tries equals first, then a case-insensitive uri match.
                        // Example: the service plays a.mp3, which sits at index 2 of the new list;
                        // index becomes 2.
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (currentItem.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found, or out of range for the new list, leaves the new
                    // playlist's current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.autoAdvanceCount = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void buildContextMenu(ContextMenu menu, int selectedPosition) {
        // Group ids here match onContextItemSelected, and every entry carries the long-pressed
        // position as its item id.
        if (playlist != null && playlist.isValidIndex(selectedPosition)) {
            AudioItem item = playlist.getItem(selectedPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option is only offered on devices with telephony.
            if (ringtoneEnabled && hasPhone()) {
                // The ringtone entry also needs telephony, unlike notification and alarm, so
                // tablets without a phone never see it.
                menu.add(1, selectedPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, selectedPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, selectedPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, selectedPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Fills the dialog fields from a status result. Example: song title non-empty gives the item
     * title, two line separators, then the song title; serverStatus 0 reads offline, any other
     * value online, followed by listener counts and bitrate.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String statusText;
        // The reference comparison with ShoutcastInfo.empty() treats that returned object as no
        // info, giving the plain item title and an empty status.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            int statusId = info.serverStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;

            statusText = getString(statusId) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
        } else {
            trackInfoTitle = item.title;
            statusText = "";
        }
        trackInfoShoutcast = statusText;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Task fields are cleared right away on the calling thread; the dialogs are touched only
        // inside the posted runnable.
        trackInfoTask = null;
        pendingTrackItem = null;

        // Perform all UI work in a handler.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream whose status page gave nothing is not fetched again.
                    if (item.type.isLiveStream() && info == ShoutcastInfo.empty() && isNewStatus(item.uri)) {
                        // Remembering this uri makes isNewStatus false for it, so the next request
                        // shows empty info without fetching.
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * A null uri is never new, so a live stream with no uri shows empty info without a fetch.
     */
    private boolean isNewStatus(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds a one-line description for sharing. Example: title Chime, album Tones and artist Duo
     * give Chime (Tones, Duo), with a space and the uri added for remote tracks; with no title
     * only the uri is used, and the result goes into the listening_to text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";

                    if (hasAlbum) {
                        trackName = trackName + album;
                        if (hasArtist) {
                            trackName = trackName + ", " + artist;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName = trackName + artist;
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }

                    trackName += ")";
                }

                if (item.hasRemoteUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }

                text = trackName;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No feedback is shown for either result.
            if (!"com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED replace the local playlist with the
     * manager's while keeping the current modes; NOT_LOADED falls back to expanding from
     * resources; ERROR with ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced: true when the service exists and
                // holds no playlist or one equivalent to the old local list, meaning the service
                // should follow the new list.
                boolean listEquals = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSame(playlist)));

                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loaded = Audio464805_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded list is saved back through the manager; the EXPANDED branch does
                    // not save here, since the expand request asked the manager to save after
                    // expanding.
                    savePlaylist();

                    if (listEquals) {
                        // Set even when syncServicePlaylist returned without handing the list
                        // over.
                        audioService.setPlaylist(playlist);
                        audioService.autoAdvanceCount = 0;
                    }

                    refreshControls();
                    // A service paused on this playlist restarts the blinking time label.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                openPlaylistFromResources();
            } else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same test as in the LOADED branch, made before the expanded playlist replaces
                // the local one.
                boolean listEquals = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSame(playlist)));

                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist expanded = Audio464805_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (listEquals) {
                        audioService.setPlaylist(playlist);
                        audioService.autoAdvanceCount = 0;
                    }
                }

                // Expansion is over whether or not a playlist came back, so the progress is
                // hidden.
                hideRefreshMenu();
            } else if (!"com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handle broadcasts from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All broadcasts are ignored while the service plays some other playlist, so this screen
         * reflects only its own playback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra(
                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                intent.getIntExtra("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a missing or unknown state name.
                // Preparing shows the title and pause button with progress at zero; Stopped resets
                // progress and clears any title that is not the placeholder; Playing refreshes
                // everything; Paused starts blinking.
                switch (AudioService.State.valueOf(playerState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current position while paused.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so each row can show its play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position moves the bar and the time label; a missing extra counts as
                    // 0.
                    int seekPosition = intent.getIntExtra(
                            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeUtils.formatTime(seekPosition));
                }
            } else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder; while the service is stopped, a
                // non-placeholder title is blanked instead of showing stale text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra(
                        "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of the playlist's tracks in line with the files and the player.
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set before execute; doInBackground reads the playlist and both service references
         * through it on the worker thread.
         */
        Audio464805 activity;

        /**
         * For each track with a cache record, pin state is matched to whether its file exists;
         * queued downloads are requested again when the network is up, and stale playing or
         * streaming states become STOPPED. The current track then takes its state from the
         * service. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount also counts, as only the existence of the cached file is
                // checked.
                boolean storageAvailable = "mounted".equals(externalStorageState)
                        || "mounted_ro".equals(externalStorageState);
                boolean networkAvailable = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, the current item is an empty
                        // AudioItem, so no row matches it.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent;
                            // Uris are normalised and compared case-insensitively, so small
                            // differences in form still match the playing item.
                            if (currentItem != null && track.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(track.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached whose file is gone, or whose storage
                                    // is unavailable, is unpinned.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.State.DOWNLOADED) {
                                    // A downloaded but unpinned record is pinned when its file is
                                    // present, or reset to NONE when it is not.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State status = cacheItem.status;
                                // Queued items are enqueued again only with a network and only if
                                // downloadable and not live.
                                if (networkAvailable && status == CacheItem.State.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.State newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.State.STREAMING;
                                    } else {
                                        newStatus = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused, for example stopped, leaves
                                        // the current track's record unchanged.
                                        continue;
                                    }
                                    newStatus = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and file checks run; play states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        // A cached record whose file is still there needs no
                                        // change and is not counted.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when
            // something changed, the task was not cancelled and the list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
