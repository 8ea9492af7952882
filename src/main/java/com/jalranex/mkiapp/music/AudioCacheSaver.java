/*
 * Saves a registered audio cache map as JSON to an app-private file on an IntentService worker
 * thread, then reports success or failure with a local broadcast that carries the filename.
 * onCreate puts the service in the foreground with a download notification before any intent is
 * handled. startInForeground and save are package-level, so AudioCacheUpdater reuses the same
 * notification and the same write path.
 */
package com.jalranex.mkiapp.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app file of that name. It is started
 * as a foreground service, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.mkiapp.music.AudioCacheSaver.broadcast.";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * The channel AudioCacheService creates.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is done in onCreate, so the notification is posted once per service instance and
        // before onHandleIntent runs.
        startInForeground(this);
    }

    static void startInForeground(Service service) {
        // Every service that calls this uses the same notification id, so they share one
        // notification; its title is the channel's name string.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // A filename with no registered map becomes an IOException, so it is reported through
        // BROADCAST_ERROR like any write failure.
        if (map == null) {
            throw new IOException("No cache map registered as " + filename);
        }
        // MODE_PRIVATE replaces any earlier file of that name. The stream is closed even if write
        // throws, but a write that fails partway can leave a partial file.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_SAVED;
        try {
            save(this, filename, AudioCacheService.getCacheMap(filename));
        }
        catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
