/*
 * Reads the player type from the private PodcastPreferences store, defaulting to STREAM; a stored
 * name that matches no constant makes valueOf throw.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
