/*
 * Holds the playlist the player should use in one static volatile field, which the playlist
 * manager replaces after each successful load or expansion.
 */
package com.meldaria.app;

/**
 * The player's side of the playlist manager: it keeps the playlist that the player is to play.
 * Playback itself is not part of this project.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
