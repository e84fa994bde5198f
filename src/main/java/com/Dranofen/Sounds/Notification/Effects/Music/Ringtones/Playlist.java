package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen with their play order, modes and current track.
 */
public class Playlist {

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * What follows the end of a track: AUTOMATIC plays the next one in play order.
     */
    enum AfterPlay {
        AUTOMATIC,
        STOP
    }

    enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Separates the parent's id from the key in a playlist id.
     */
    private static final char ID_SEPARATOR = ':';

    String id;
    String name;
    String key;
    String uniqueId;
    String title;
    String folder;
    Builder.Source source;
    String author;
    String category;
    String artwork;
    String parentId;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AfterPlay afterPlay = AfterPlay.AUTOMATIC;
    AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that the storage loaded.
     */
    Playlist(Storage storage, Context context) {
        JSONObject json = storage.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        key = json.optString("key", null);
        uniqueId = json.optString("uniqueId", null);
        title = json.optString("title", null);
        folder = json.optString("folder", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        artwork = json.optString("artwork", null);
        parentId = json.optString("parentId", null);
        source = json.has("source") ? Builder.Source.valueOf(json.optString("source")) : null;
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        afterPlay = AfterPlay.valueOf(json.optString("afterPlay", afterPlay.name()));
        JSONArray tracks = json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.Type.valueOf(track.optString("type")));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * True when the shipped track list names a remote track, so the list is built in the
     * background and kept for a day.
     */
    static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Audio464805_track_files)) {
            String lower = file.trim().toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are read whole when built or loaded, so nothing remains to load.
     */
    static void ensureLoaded() {
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The key under which the track's download is cached: its URI.
     */
    String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Same playlist: same key and parent id, whatever tracks either holds now.
     */
    boolean isSame(Playlist other) {
        return other != null && (other == this
                || (EqualsUtil.areEqual(key, other.key) && EqualsUtil.areEqual(parentId, other.parentId)));
    }

    /**
     * A new random play order of all tracks.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. At the end of the list a manual move starts over;
     * a track that ended starts over only with ALL_TRACKS, and with ONE_TRACK stays where it is.
     * Returns false when there is no track to play next.
     */
    boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        int position = toPlayPosition(currentIndex) + 1;
        if (position >= size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = toIndex(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first one to the last.
     */
    boolean previous() {
        if (size() == 0) {
            return false;
        }
        int position = toPlayPosition(currentIndex) - 1;
        currentIndex = toIndex(position < 0 ? size() - 1 : position);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int toPlayPosition(int index) {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int toIndex(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("key", key).put("uniqueId", uniqueId)
                .put("title", title).put("folder", folder).put("author", author)
                .put("category", category).put("artwork", artwork).put("parentId", parentId)
                .put("source", source == null ? null : source.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("afterPlay", afterPlay.name()).put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", tracks);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Builds a playlist from the track arrays, in the background when the manager expands it.
     */
    static class Builder {

        enum Source {
            RESOURCES
        }

        enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        String key;
        Source source;
        AfterPlay afterPlay = AfterPlay.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String parentPlaylistUniqueId;
        String author;
        String category;
        String artwork;
        volatile State state = State.PENDING;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        Builder(Context context) {
            this(null, null);
        }

        /**
         * For a playlist that exists: its id carries the parent's id and the key, so the new
         * build is the same playlist.
         */
        Builder(String id, String name) {
            this.id = id;
            this.name = name;
            int separator = id == null ? -1 : id.indexOf(ID_SEPARATOR);
            if (separator >= 0) {
                parentPlaylistUniqueId = id.substring(0, separator);
                key = id.substring(separator + 1);
            }
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * One track for each file; a missing title, description or type is left empty.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i].trim(), i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        AudioItem.Type.parse(i < types.length ? types[i] : null)));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.parentId = parentPlaylistUniqueId;
            playlist.id = id != null ? id : parentPlaylistUniqueId + ID_SEPARATOR + key;
            playlist.uniqueId = playlist.id;
            playlist.name = name;
            playlist.source = source;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.afterPlay = afterPlay;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(tracks);
            playlist.setCurrentIndex(0);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and loads one back.
     */
    static class Storage {

        enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        volatile State state = State.PENDING;
        /**
         * When the playlist was saved, in ms.
         */
        long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        Storage() {
            this(null);
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject data = playlist.toJson().put("timestamp", timestamp);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it can't be
         * read. Content that is not a saved playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(filename);
            } else if (!file.isFile()) {
                throw new IOException(filename + " is not a file");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject data = new JSONObject(bytes.toString("UTF-8"));
                timestamp = data.getLong("timestamp");
                json = data;
                new Playlist(this, context);
                state = State.DONE;
            } catch (JSONException | RuntimeException e) {
                json = null;
                state = State.FAILED;
            }
        }
    }
}
