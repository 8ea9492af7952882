package com.jalranex.mkiapp.music;

/**
 * One item of the audio cache: the file an uri was downloaded to and where its download stands.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    /**
     * Empty until a file is chosen for the item.
     */
    public String path = "";
    public int size;
    /**
     * A pinned item is never dropped to make room in the map.
     */
    public boolean pinned;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
