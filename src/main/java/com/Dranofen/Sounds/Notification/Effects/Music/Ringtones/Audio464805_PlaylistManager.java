/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * stored playlist and checking its age, expanding the current playlist with tracks from four
 * string-array resources, and saving a playlist to a named file. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so the static getStatus,
 * isLoading, isExpanding and isSaving calls can read progress from any context. Outcomes go out as
 * local broadcasts carrying the status name, filename or playlist id. The static currentPlaylist
 * is what expand and save work on, and it is replaced after a successful load or expansion. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the service and cancels
 * the active Storage or Builder.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist Manager service to load and save playlists, and to expand them from resources.
 */
public class Audio464805_PlaylistManager extends IntentService {

    /**
     * Intent actions dispatched on in onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions reporting each outcome; ERROR covers bad input, cancellation and
     * failures alike, and the EXTRA_STATUS value tells them apart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both in request intents and in outgoing broadcasts; EXTRA_FILENAME serves
     * for loading, saving and saving after expansion.
     */
    private static final String EXTRA_FILENAME =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFERENCES_NAME =
            "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; the maximum age used when a load intent carries
     * no age extra.
     */
    static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; setStatus keeps it equal to the persisted status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The Storage of the most recent load or save, kept so that a cancel request or onDestroy can
     * mark it CANCELLED.
     */
    private volatile Playlist.Storage loader;
    /**
     * The Builder of the latest expansion; it stays set after that expansion ends, so later loads
     * also check its cancelled flag.
     */
    private volatile Playlist.Builder expander;
    /**
     * Set by a cancel request and never reset in this instance, so loads and expansions handled
     * afterwards by the same instance report as cancelled; saves do not check it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; other code reads and replaces it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate, which the framework runs before any intent is delivered, so the
     * broadcast helpers use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio464805_PlaylistManager() {
        super("Audio464805_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Key prefix for the PlaylistManager's preferences.
     *
     * @return Playlist manager preference keys prefix.
     */
    public static String getKeyPrefix() {
        // The same string as PREFERENCES_NAME with a trailing dot.
        return
                "com.Dranofen.Sounds.Notification.Effects.Music.Ringtones.Audio464805.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the instance field, so it works with no service
     * running; a missing STATUS key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
        if (null != sharedPreferences && sharedPreferences.contains(STATUS)) {
            String name = PlaylistStatus.UNKNOWN.name();
            name = sharedPreferences.getString(STATUS, name);
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the age check in load(String, long), so a stored playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio464805_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Accepts the file only if the load was not cancelled, did not fail and is young enough: with
     * maxAge 86,400,000 and a timestamp two hours before now, age is 7,200,000 and the result is
     * FRESH; at 25 hours it is STALE and null is returned. A negative age is STALE unless maxAge
     * is 0 or less. A cancelled load leaves the status unchanged and returns null.
     */
    private Playlist load(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.Storage();
        if (null != loader) {
            try {
                // Taken before reading, so the time spent loading does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() &&
                        (loader.state != Playlist.Storage.State.FAILED)) {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

                            result = new Playlist(loader, this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.state == Playlist.Storage.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Handles ACTION_LOAD: a null or empty filename fails at once; otherwise the result is a
     * cancel error, a loaded broadcast with the playlist id, or a not-loaded broadcast carrying a
     * status such as STALE or NOT_FOUND.
     */
    private void load(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra
                (EXTRA_FILENAME);
        // A missing age extra defaults to one day, whereas createLoadIntent always passes 0.
        long maxAge = intent.getLongExtra
                (EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

        if (null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        } else {
            Playlist playlist = load(filename, maxAge);
            // Checked after the load returns, so a load cancelled midway is reported as
            // CANCELLED_LOADING rather than as not loaded.
            if (cancelled ||
                    ((null != loader) && loader.isCancelled()) ||
                    (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (null != playlist) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        }
    }

    /**
     * Handles ACTION_EXPAND: builds a new playlist with the current playlist's id, name, source,
     * author, category and artwork, plus tracks from four string-array resources named in the
     * intent, then publishes it and optionally saves it under the intent's filename.
     */
    private void expand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;

        
        
        if (null != playlist) {
            String playlistId = playlist.id;
            // Resource ids default to 0 when absent; the four arrays are handed to addTracks side
            // by side.
            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0 );
            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0 );
            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0 );
            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0 );
    
            String filename = intent.getStringExtra
                    (EXTRA_FILENAME);
    
            // Only the empty string is excluded here; a null filename passes, and save(Playlist,
            // String) then reports ERROR_SAVING.
            boolean save = !"".equals(filename);
    
            save = save && intent.getBooleanExtra
                    (EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expansion = null;
            if (cancelled) {
    
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
    
            } else {
                if (null != playlist) {
                    Resources resources = getResources();
        
                    if (null != resources) {
                        //noinspection ConstantConditions
                        this.expander = new Playlist.Builder(playlist.id, playlist.name);
            
                        if (null != expander) {
                            String[] files = resources.
                                    getStringArray(filesResourceId);
                            String[] titles = resources.
                                    getStringArray(titlesResourceId);
                            String[] descriptions = resources.
                                    getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.
                                    getStringArray(trackTypesResourceId);
                
                            expander.source = playlist.source;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.artwork = playlist.artwork;
                
                            expansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
    
            // Checked after building, so a cancel that arrives while tracks are being added is
            // reported as CANCELLED_EXPANDING instead of as a result.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (null != expansion) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expansion);
                    // This broadcast also makes the expansion the current playlist before any save
                    // runs.
                    broadcastPlaylistExpanded(expansion);
                    if (save) {
                        // The save moves the status on from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING, and sends its own broadcast.
                        save(expansion, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else {
            // With no current playlist there is nothing to expand, so the error carries neither a
            // filename nor a playlist id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    /**
     * Writes the playlist through a fresh Storage; a null playlist or a null or empty filename
     * gives ERROR_SAVING without creating one.
     */
    private void save(Playlist playlist, String filename) {
        if (null != playlist && null != filename &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in loader so onDestroy can see it; onDestroy leaves it alone while the status
            // is SAVING.
            loader = new Playlist.Storage(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Handles ACTION_SAVE by writing the current playlist; if none is set, save(Playlist, String)
     * reports ERROR_SAVING.
     */
    private void save(Intent intent) {

        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra
                (EXTRA_FILENAME);
        save(currentPlaylist, filename);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each status change goes to the field and to preferences, so the static readers see it too.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, status);
    }

    /**
     * Sends the current status name with whichever of filename and playlist id is non-null;
     * receivers use the status to tell the kind of failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced here, so it changes only on a successful expansion.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Likewise, only a successful load makes its playlist current.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences
                (PREFERENCES_NAME, MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
    }

    @Override
    public void onDestroy() {
    
        // A save in progress is not marked cancelled; only a Storage still PENDING or RUNNING is.
        if ((status != PlaylistStatus.SAVING) && (null != loader)) {
            if ((loader.state == Playlist.Storage.State.PENDING) ||
                    (loader.state == Playlist.Storage.State.RUNNING)) {
                // Cancel the unfinished load
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        // Only an expansion still PENDING or RUNNING is cancelled; a finished Builder is left as
        // it is.
        if ((null != expander) && ((expander.state == Playlist.Builder.State.PENDING) ||
                (expander.state == Playlist.Builder.State.RUNNING))) {
            // Cancel the unfinished expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so load,
     * expand and save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                load(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                expand(intent);
            } else if (ACTION_SAVE.equals(action)) {
                save(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued; handling cancel here
     * lets it reach work already running instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
