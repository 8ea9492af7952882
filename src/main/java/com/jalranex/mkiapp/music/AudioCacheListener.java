package com.jalranex.mkiapp.music;

/**
 * What can be recorded about a cached item; the service and its map both take it.
 */
public interface AudioCacheListener {
    void setItemSize(String fromUri, int size);

    void setItemStatusAndSize(String fromUri, int size, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    /**
     * Told each time an item's status changes.
     */
    interface ItemStatusListener {
        void onItemStatusChanged(String fromUri, CacheItem.Status status);
    }
}
