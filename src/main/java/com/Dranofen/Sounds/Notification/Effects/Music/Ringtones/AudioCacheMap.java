/*
 * Keeps per-track cache records (status, downloaded file name, progress, resume position, pinned
 * flag) in insertion order and bounds how many there are. Every setter goes through obtain(),
 * which creates a missing record and then runs evict(), so adding one record can delete the oldest
 * unpinned record together with its file. Records store only file names, and full paths are
 * rebuilt from the static directory that setDirectory fills. toJson and fromJson round-trip the
 * records for the saver and loader services, mergeFrom copies records between maps, and the status
 * listener is called outside the lock.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records, by track URI, oldest first. Past its capacity the oldest record that is
 * not kept goes, with its file.
 */
public class AudioCacheMap {

    interface ItemDeleteListener {
        void onItemDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, after each new record the map keeps only the pinned records and that newest
     * one.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of downloaded files; the cache service sets it when created.
     */
    private static File directory;

    ItemDeleteListener deleteListener;
    CacheStatusSource.StatusListener statusListener;
    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, ItemDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static void setDirectory(File folder) {
        directory = folder;
    }

    String getDirectory() {
        return directory == null ? "" : directory.getAbsolutePath();
    }

    synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        // Never returns null: an unknown or null URI reads as CacheItem.empty(), so getStatus,
        // isCached and getFileName need no null checks.
        return item == null ? CacheItem.empty() : item;
    }

    CacheItem.State getStatus(String uri) {
        return getItem(uri).status;
    }

    boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    void setState(String uri, CacheItem.State state) {
        // The listener runs outside the lock and only when the state differs from the stored one;
        // for a URI seen for the first time, the comparison is against a new CacheItem's default
        // status.
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.status != state;
            item.status = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    /**
     * Records the state with the playback position it was reached at.
     */
    void setStateAt(String uri, int offset, CacheItem.State state) {
        // The position is stored before the state, so a status listener that reads the record
        // already finds the new position.
        setResumePosition(uri, offset);
        setState(uri, state);
    }

    synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    synchronized void setResumePosition(String uri, int position) {
        obtain(uri).resumePosition = position;
    }

    synchronized void setPinned(String uri, boolean pinned) {
        obtain(uri).cached = pinned;
    }

    synchronized void setPath(String uri, String path) {
        // Only the last path segment is kept, and getPath joins it back onto the cache folder;
        // null clears the file name.
        obtain(uri).filePath = path == null ? "" : new File(path).getName();
    }

    String getFileName(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * The full path of the track's file, or "" when it has none.
     */
    String getPath(String uri) {
        String fileName = getFileName(uri);
        // Example: file name "song.mp3" with folder "/data/files/audio" gives
        // "/data/files/audio/song.mp3".
        return fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * A path in the cache folder that no file or record uses yet, named after the URI's last
     * segment. Example: "http://host/a/song.mp3" gives ".../song.mp3", then ".../1-song.mp3".
     */
    synchronized String newFileName(String uri) {
        // Anything other than letters, digits, dot, underscore and hyphen becomes an underscore; a
        // URI ending in "/" gives an empty name, which falls back to "track".
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "track";
        }
        String candidate = name;
        // Both the disk and the existing records are checked, since a record can name a file not
        // yet written; the counter runs 1, 2, … giving song.mp3, 1-song.mp3, 2-song.mp3.
        for (int n = 1; new File(getDirectory(), candidate).exists() || isNameUsed(candidate); n++) {
            candidate = n + "-" + name;
        }
        return new File(getDirectory(), candidate).getAbsolutePath();
    }

    private boolean isNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the other map's records, which win over this map's.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Keys already present keep their place and take the other map's values, while new
            // keys are appended as the newest; the CacheItem objects themselves end up shared by
            // both maps.
            items.putAll(copy);
            // null exempts no record from this eviction.
            evict(null);
        }
    }

    /**
     * Callers hold the lock; the new record is exempt from the eviction it triggers, so it
     * survives its own creation.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict(uri);
        }
        return item;
    }

    /**
     * Drops the oldest records that are not kept, other than the one named, until the map is
     * within its capacity, deleting their files.
     */
    private void evict(String keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Stops once the size fits or the records run out, so if every record is pinned the map
        // stays above capacity. Example: capacity 2 with unpinned A and B plus a new C removes A
        // only.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().cached && !entry.getKey().equals(keep)) {
                // The path is looked up before remove, because getPath finds the record through
                // items.
                String path = getPath(entry.getKey());
                it.remove();
                File file = new File(path);
                // Counted as success when the record had no file name, the delete worked, or the
                // file was already gone.
                boolean success = path.length() == 0 || file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onItemDeleted(entry.getKey(), path, success);
                }
            }
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONArray records = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // status is stored by enum name and read back with valueOf, so renaming a State
            // constant makes earlier files unreadable.
            records.put(new JSONObject().put("key", entry.getKey()).put("cached", item.cached)
                    .put("status", item.status.name()).put("file", item.filePath)
                    .put("progress", item.progress).put("resume", item.resumePosition));
        }
        return new JSONObject().put("items", records);
    }

    static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray records = json.getJSONArray("items");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // Each record's flags and file name are set right after obtain, so when a later record
            // pushes the map past capacity, earlier pinned records survive while the earliest
            // unpinned ones are dropped and their files deleted.
            CacheItem item = map.obtain(record.getString("key"));
            item.cached = record.getBoolean("cached");
            item.status = CacheItem.State.valueOf(record.getString("status"));
            item.filePath = record.getString("file");
            item.progress = record.getInt("progress");
            item.resumePosition = record.getInt("resume");
        }
        return map;
    }
}
