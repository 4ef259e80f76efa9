/*
 * Holds the playlist most recently handed over by PlaylistManager after a load or expand; the
 * field is volatile so any thread reads the latest one.
 */
package com.mivira.musik90s;

/**
 * The app's player service is not part of this code: these are the two calls the playlist manager
 * makes on it. They keep the playlist they are handed as the one to play; nothing here plays audio.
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
