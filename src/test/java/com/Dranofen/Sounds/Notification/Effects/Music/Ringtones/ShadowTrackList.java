/*
 * Robolectric shadow of Resources that returns each of the four track string arrays with the
 * entries of extraTracks appended after the shipped ones, while every other array id passes
 * through unchanged. The list is read on each call, so tests must add their tracks before the code
 * under test reads these arrays.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A device whose copy of the app lists more tracks than the shipped ones: each extra track
 * (file, title, description, type) is appended to the four Audio464805_track_* arrays.
 */
@Implements(Resources.class)
public class ShadowTrackList extends ShadowResources {

    /**
     * Each entry holds four strings in the same column order as ARRAYS: file, title, description,
     * type.
     */
    static final List<String[]> extraTracks = new ArrayList<>();

    private static final int[] ARRAYS = {R.array.Audio464805_track_files, R.array.Audio464805_track_titles,
            R.array.Audio464805_track_descriptions, R.array.Audio464805_track_types};

    @RealObject
    private Resources resources;

    @Implementation
    protected String[] getStringArray(int id) {
        // The @Direct reflector calls the real Resources method, so this shadow does not call
        // itself again.
        String[] shipped = reflector(ResourcesReflector.class, resources).getStringArray(id);
        int column = 0;
        while (column < ARRAYS.length && ARRAYS[column] != id) {
            column++;
        }
        // An id not among the four track arrays is returned as shipped.
        if (column == ARRAYS.length) {
            return shipped;
        }
        // With 3 shipped entries and 2 extra tracks, the copy has length 5 and the extras fill
        // indexes 3 and 4.
        String[] all = Arrays.copyOf(shipped, shipped.length + extraTracks.size());
        for (int i = 0; i < extraTracks.size(); i++) {
            all[shipped.length + i] = extraTracks.get(i)[column];
        }
        return all;
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
