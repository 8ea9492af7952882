package com.jalranex.mkiapp.music;

/**
 * The tags of a track that the info dialog shows; null where the track has none.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
