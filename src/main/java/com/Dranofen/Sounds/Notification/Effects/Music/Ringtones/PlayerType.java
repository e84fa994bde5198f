package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How a track reaches the player.
 */
enum PlayerType {
    STREAM
}
