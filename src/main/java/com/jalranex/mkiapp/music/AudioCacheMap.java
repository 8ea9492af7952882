/*
 * Keeps the audio cache's per-uri records (status, file path, size, pinned flag) in an
 * access-ordered LinkedHashMap bounded by maxItems, and turns them into JSON and back. Setters go
 * through obtain, which creates a missing record and then calls trim. Adding a record can
 * therefore evict the least recently used unpinned one and queue deletion of its file on a
 * FileDeleteTask. Status changes are reported after the lock is released, and file deletions when
 * the delete task completes, through the volatile listeners. write and read use the same JSON
 * layout in access order, so a map that is saved and loaded again keeps its eviction order.
 */
package com.jalranex.mkiapp.music;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items keyed by their uri, the least recently used first. Past maxItems the
 * least recently used item that is not pinned is dropped, its file deleted and the deletion
 * reported to cacheMapListener. The service's thread and the saver's, loader's and updater's
 * threads all use a map, so its methods hold its lock.
 */
public class AudioCacheMap implements AudioCacheListener {
    public interface CacheMapListener {
        void onFileDeleted(String fromUri, String filePath, boolean result);
    }

    /**
     * Stands for "no map"; the service replaces it with a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String CACHE_DIRECTORY = "audio";

    volatile CacheMapListener cacheMapListener;
    volatile AudioCacheListener.ItemStatusListener itemStatusListener;

    private final int maxItems;
    /**
     * The third argument, true, makes iteration follow access order: each get or put of a key
     * moves it to the end, so the head is the least recently used entry and trim tries it first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, CacheMapListener cacheMapListener) {
        this.maxItems = maxItems;
        this.cacheMapListener = cacheMapListener;
    }

    /**
     * Puts the other map's items into this one; an uri in both takes the other map's item.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, and that lock is released before this
        // map's lock is taken, so the two locks are never held together. Afterwards both maps hold
        // the same CacheItem objects, so a change made through one shows in the other.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
            // No key is exempt here. Each put above moved its key to the end, so the entries of
            // this map that the merge did not touch are the first to be dropped.
            trim(null);
        }
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A hit counts as a use and moves the uri to the most recent end. A miss returns a fresh
        // default item that is not stored, so reads never add entries or cause eviction.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getItemStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            // Setting a status on an unknown uri adds it through obtain, which may evict another
            // item.
            CacheItem item = obtain(fromUri);
            // An unchanged status returns early, so the listener hears only of real transitions.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }

        // The callback runs after the lock is released, so listener code never runs while this map
        // is locked. Copying the volatile field to a local keeps the null check and the call on
        // the same object.
        AudioCacheListener.ItemStatusListener listener = itemStatusListener;
        if (listener != null) {
            listener.onItemStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setItemStatusAndSize(String fromUri, int size, CacheItem.Status status) {
        // The size is stored first under its own lock; the status change and its notification
        // follow in a second locked step.
        setItemSize(fromUri, size);
        setItemStatus(fromUri, status);
    }

    @Override
    public synchronized void setItemSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    public synchronized void setItemPinned(String fromUri, boolean pinned) {
        obtain(fromUri).pinned = pinned;
    }

    /**
     * An item is in the cache once a file path has been chosen for it.
     */
    public synchronized boolean isItemInCache(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A chosen path counts even if the download has not finished; isItemDownloaded checks the
        // status instead.
        return item != null && item.path.length() > 0;
    }

    public synchronized boolean isItemDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.status == CacheItem.Status.DOWNLOADED;
    }

    public synchronized String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized void setItemPath(String fromUri, String path) {
        // A null path is stored as "", so the length checks in isItemInCache, getItemFileName and
        // deleteFile never meet a null from this setter.
        obtain(fromUri).path = (path != null) ? path : "";
    }

    /**
     * A path in the cache directory named after the uri's hash and its last segment, so
     * "http://host/a/song.mp3" gives ".../audio/1f2e3d4c_song.mp3".
     */
    public String createItemPath(String fromUri) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so a last segment of "my song.mp3" gives "my_song.mp3". An uri ending in a
        // slash gives an empty name and a file name of just the hash and the underscore. The hash
        // prefix keeps apart uris that share a last segment.
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(),
                Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public synchronized String getItemFileName(String fromUri) {
        String path = getItemPath(fromUri);
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    public String getCacheDirectory() {
        // Worked out from the application context on each call; the directory is not created here.
        return new File(MusicApplication.getContext().getCacheDir(), CACHE_DIRECTORY)
                .getAbsolutePath();
    }

    /**
     * Callers hold the lock. A new item is added at the most recent end and passed to trim as
     * keep, so its own insertion cannot evict it. With maxItems 0, as in EMPTY, each new uri
     * evicts every other unpinned item and stays as the only one left.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            trim(fromUri);
        }
        return item;
    }

    /**
     * Drops the least recently used unpinned items, other than keep, until the map fits.
     */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The loop stops once the map fits or the iterator runs out. Example: with maxItems 2 and
        // items A (pinned), B and C, adding D gives size 4. A is skipped, B is removed (3), C is
        // removed (2), and the loop stops with A and D left. If only pinned items and keep remain,
        // the map stays above maxItems.
        while (items.size() > maxItems && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned && !entry.getKey().equals(keep)) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // iterating. The file is deleted only after its entry is gone.
                iterator.remove();
                deleteFile(entry.getKey(), entry.getValue().path);
            }
        }
    }

    private void deleteFile(final String fromUri, final String filePath) {
        // An item with no path, or whose file no longer exists, is dropped without any listener
        // call.
        if (filePath.length() > 0 && new File(filePath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteComplete(boolean result) {
                    // The listener is read when the asynchronous delete completes, not when it was
                    // queued.
                    CacheMapListener listener = cacheMapListener;
                    if (listener != null) {
                        listener.onFileDeleted(fromUri, filePath, result);
                    }
                }
            }).execute(filePath);
        }
    }

    /**
     * Writes the items as JSON, the least recently used first.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iterating the entry set does not reorder an access-ordered map, so the JSON lists
            // items from least to most recently used.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("status", item.status.name())
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("pinned", item.pinned));
            }
            out.write(new JSONObject().put("items", array).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
    }

    public static AudioCacheMap read(InputStream in, int maxItems) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is read into memory before parsing; the stream is not closed here, so
        // the caller keeps that job.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }

        // The loaded map starts with no cacheMapListener, so its evictions are not reported until
        // one is assigned. Items are put directly rather than through obtain, so nothing is
        // trimmed while loading, even when the file holds more than maxItems items.
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("items");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.path = object.getString("path");
                item.size = object.getInt("size");
                item.pinned = object.getBoolean("pinned");
                map.items.put(object.getString("uri"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            // An unknown status name makes valueOf throw IllegalArgumentException, which is
            // wrapped the same way as JSON errors.
            throw new IOException(e);
        }
        return map;
    }
}
