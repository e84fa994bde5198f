/*
 * Describes a playlist track and classifies its uri as a bundled asset, a remote http(s) address
 * or something else. same() compares tracks by normalised uri so they can be matched across
 * playlist reloads, while equals compares every field; hashCode uses the raw uri alone, so equal
 * items always share a hash. Parcelable support writes and reads the seven fields in one fixed
 * order.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. A uri without a scheme names a bundled asset.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind given in the track types array: "audio" or "live" (a live stream).
     */
    enum Type {
        AUDIO,
        LIVE;

        boolean isLiveStream() {
            return this == LIVE;
        }

        static Type parse(String name) {
            // Any other value, null included, counts as AUDIO.
            return "live".equalsIgnoreCase(name) ? LIVE : AUDIO;
        }
    }

    /**
     * Shared instance whose uri is null, so isAsset and hasRemoteUri are false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.AUDIO);

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    /**
     * The asset's path, in the playlist's folder when one is set. Example: folder "tones" and
     * uri "a.mp3" give "tones/a.mp3".
     */
    String getAssetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    boolean hasRemoteUri() {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isDownloadable() {
        return hasRemoteUri();
    }

    /**
     * Example: " http://host/a.mp3/ " gives "http://host/a.mp3".
     */
    static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        // Trailing slashes are stripped one at a time, so "a///" gives "a".
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when their URIs match, ignoring case.
     */
    static boolean same(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsUtil.areEqual(uri, other.uri) && EqualsUtil.areEqual(title, other.title)
                && EqualsUtil.areEqual(description, other.description)
                && EqualsUtil.areEqual(album, other.album) && EqualsUtil.areEqual(artist, other.artist)
                && EqualsUtil.areEqual(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only uri keeps equal items, which always have equal uris, in the same bucket.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // type has to be non-null here, and createFromParcel has to read the fields in exactly
        // this order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes uri, title and description in the order they were written;
            // type is filled in last from its enum name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
