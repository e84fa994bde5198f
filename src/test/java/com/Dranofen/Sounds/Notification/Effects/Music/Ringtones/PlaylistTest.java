/*
 * Checks that in shuffle mode, next and previous follow the playlist's shuffle order rather than
 * the track indexes. The order [2, 0, 1] is set directly, and the test starts at index 2, the
 * first position in that order.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist with the fixed id "test:list", passing each name in both of the first two
     * arrays.
     */
    private static Playlist playlist(String... files) {
        return new Playlist.Builder("test:list", "list").addTracks(files, files, new String[0], new String[0]).build();
    }

    @Test
    public void shuffleOrderGuidesNextAndPrevious() {
        Playlist playlist = playlist("a", "b", "c");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);

        // Moves along the order: 2 goes to 0, then 0 goes to 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // At the last position of the order, a track ending does not advance, and next returns
        // false.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        // A manual next from the last position wraps to the first, index 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // Stepping back from the first position wraps to the last, index 1.
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }
}
