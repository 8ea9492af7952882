/*
 * Loads a saved audio cache map from an app-private file on the IntentService worker thread and
 * registers it with AudioCacheService under the file's name. onHandleIntent takes the filename
 * extra, calls load, then sends one local broadcast whose action says whether loading worked, the
 * file was missing or reading failed. The filename and the merge flag go back in that broadcast so
 * the receiver can match the reply to its request.
 */
package com.jalranex.mkiapp.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file EXTRA_FILENAME into a cache map and registers it under that name with
 * AudioCacheService.putCacheMap. The result broadcast hands back EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.mkiapp.music.AudioCacheLoader.broadcast.";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED",
            BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_LOADED;
        try {
            // putCacheMap runs only if load returned; on either exception nothing is registered.
            AudioCacheService.putCacheMap(filename, load(this, filename));
        }
        catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file is told
            // apart from a read or parse error.
            action = BROADCAST_FILE_NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
