package com.jalranex.mkiapp.music;

/**
 * What AudioInfoLoader read of a track's tags.
 */
public class AudioInfo extends TrackInfo {
    public AudioInfo(String artist, String album, String genre) {
        super(artist, album, genre);
    }

    boolean hasTags() {
        return artist != null || album != null || genre != null;
    }
}
