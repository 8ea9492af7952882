package com.jalranex.mkiapp.music;

/**
 * A track of a playlist.
 */
public class AudioItem {
    public final String title;
    /**
     * The track's file or URL.
     */
    public final String path;
    public final String description;
    public final String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
