package com.jalranex.mkiapp.music;

/**
 * The player's side of the playlist: it keeps the playlist it was last told of. Nothing in this
 * program plays audio.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
