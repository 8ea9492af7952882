package com.jalranex.mkiapp.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file than the current one: the item EXTRA_KEY becomes
 * downloaded and pinned at EXTRA_PATH in the cache file EXTRA_AUDIO_CACHE_FILENAME, which is then
 * saved. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.example.mkiapp.music.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.example.mkiapp.music.AudioCacheUpdater.broadcast.";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME),
                key = intent.getStringExtra(AudioCacheService.EXTRA_KEY),
                path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = BROADCAST_SAVED;
        try {
            // The file's registered map, else the file itself, else a new map for it.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setItemPath(key, path);
            map.setItemPinned(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        }
        catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
