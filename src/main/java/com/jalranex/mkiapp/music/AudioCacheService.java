/*
 * Keeps an in-memory cache of downloaded audio items and coordinates the background services that
 * load, save, download and update it. Start commands and public methods such as download,
 * cancelDownload, deleteCachedFile and setCurrentFile change the current AudioCacheMap and start
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. Those services answer
 * through local broadcasts, which four inner receivers registered in onCreate turn into item
 * status changes and the service's own BROADCAST_* intents. Maps are kept per cache file name in a
 * static table, and lastChangeTime compared with lastSaveTime decides whether a save is due. A
 * counter of active downloads keeps the service in the foreground with a progress notification
 * until it drops back to zero.
 */
package com.jalranex.mkiapp.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, through the ServiceBinder from onBind, and as a started service,
 * through onStartCommand; loading, saving, downloading and file deletion are handed to the helper
 * services and FileDeleteTask, while this class only keeps the bookkeeping and relays results.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{

    /**
     * Actions accepted by onStartCommand; an intent with any other action changes nothing and
     * still returns START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.example.mkiapp.music.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.example.mkiapp.music.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.example.mkiapp.music.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.example.mkiapp.music.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.example.mkiapp.music.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.example.mkiapp.music.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to its listeners through
     * broadcastManager, each carrying CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_SAVED = "com.example.mkiapp.music.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.example.mkiapp.music.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.example.mkiapp.music.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.example.mkiapp.music.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.example.mkiapp.music.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.example.mkiapp.music.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.example.mkiapp.music.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.example.mkiapp.music.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.mkiapp.music.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared by the start intents, the requests sent to the helper services and the
     * broadcasts that come back, so every side reads and writes the same names.
     */
    public static final String EXTRA_STATUS = "com.example.mkiapp.music.extra.STATUS";
    public static final String EXTRA_FILE = "com.example.mkiapp.music.extra.FILE";
    public static final String EXTRA_FILENAME = "com.example.mkiapp.music.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.mkiapp.music.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.example.mkiapp.music.extra.KEY";
    public static final String EXTRA_PATH = "com.example.mkiapp.music.extra.PATH";
    public static final String EXTRA_FROM_URI = "com.example.mkiapp.music.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.mkiapp.music.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.example.mkiapp.music.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.example.mkiapp.music.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.example.mkiapp.music.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_TIMESTAMP = "com.example.mkiapp.music.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.example.mkiapp.music.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.mkiapp.music.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_MERGE_AND_DELETE = "com.example.mkiapp.music.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.mkiapp.music.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.example.mkiapp.music.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_PROGRESS_BYTES = "com.example.mkiapp.music.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.example.mkiapp.music.extra.TOTAL_BYTES";

    /**
     * Actions for talking with FileDownloader: the cancel request sent by cancelDownload and the
     * five broadcasts FileDownloaderReceiver listens for.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.example.mkiapp.music.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.example.mkiapp.music.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.example.mkiapp.music.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.example.mkiapp.music.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.example.mkiapp.music.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.example.mkiapp.music.FileDownloader.broadcast.ERROR";

    /**
     * Completion broadcasts of AudioCacheSaver; AudioCacheSaverReceiver acts on them only when
     * their file name equals savingFilename.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.example.mkiapp.music.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.example.mkiapp.music.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.example.mkiapp.music.AudioCacheSaver.broadcast.ERROR";

    /**
     * Completion broadcasts of AudioCacheLoader, handled by AudioCacheLoaderReceiver for both
     * normal loads and merge-and-delete loads.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.example.mkiapp.music.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.example.mkiapp.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.example.mkiapp.music.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.example.mkiapp.music.AudioCacheLoader.broadcast.ERROR";

    /**
     * The set-downloaded request and the three completion broadcasts of AudioCacheUpdater, which
     * is used when a finished download belongs to a cache file other than the current one.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.example.mkiapp.music.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.example.mkiapp.music.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.example.mkiapp.music.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.example.mkiapp.music.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Shared by the channel created in onCreate and the builder in getNotificationBuilder; on
     * Android O and later a notification posted to a channel id that was never created is not
     * shown, so the two must stay equal.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Preferences file that records cache files known to be gone; each entry's key is the prefix
     * plus the cache file name, so a file named a.cache is flagged under notfound_a.cache with the
     * value true.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";
    private static final String PREFERENCE_NOTFOUND_PREFIX = "notfound_";

    /**
     * Size handed to every AudioCacheMap this service constructs and exposed through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Handles AudioCacheLoader results in two modes chosen by EXTRA_MERGE_AND_DELETE: a normal
     * load of the current file, tracked through loadingFilename, or a merge-and-delete load
     * started by mergeAndDeleteFile, whose branches never read or clear loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action))
            {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A LOADED broadcast for a file that is neither the current one nor part of a
                // merge-and-delete request falls through every branch and is ignored; a null or
                // empty name is ignored in both modes.
                if (fileName != null && fileName.length() > 0)
                {
                    // If this is a "merge and delete" request,
                    // then remove the selected file from cache.
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete)
                    {
                        // Stays false unless a map was found and merged, so BROADCAST_LOADED and
                        // the change stamp are only produced when something was actually folded
                        // in.
                        boolean removed = false;

                        // The current file is excluded so its own map is never merged into itself
                        // and then deleted; nothing happens either when no map is registered under
                        // the loaded name.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                        {
                            // Is the selected file already in our memory cache?
                            AudioCacheMap mergeMap = getCacheMap(fileName);
                            if (mergeMap != null)
                            {
                                // Listeners are rebound so status changes and file deletions of
                                // the loaded map reach this service once it becomes the current
                                // cache.
                                mergeMap.cacheMapListener = mapListener;
                                mergeMap.itemStatusListener = cacheListener;
                                if (mergeMap != cache && cache != null)
                                {
                                    // Merge the newly loaded cache with the current one.
                                    mergeMap.mergeFrom(cache);
                                };
                                // From here the loaded map, now holding the items of both maps, is
                                // the current cache; when cache was null it simply takes its place
                                // without a merge.
                                cache = mergeMap;

                                // Update the cache map associated with the current file name.
                                putCacheMap(currentFileName, cache);

                                // Delete the selected file.
                                File delFile = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory; the delete runs through FileDeleteTask
                                // and its result is not reported, while a file already missing on
                                // disk is skipped.
                                final String filePath = delFile.getAbsolutePath();
                                if (delFile.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleteComplete(boolean result)
                                        {
                                            // The result is ignored.
                                        }
                                    });
                                    task.execute(filePath);
                                };

                                // Remember that this file doesn't exist anymore.
                                markNotFound(AudioCacheService.this, fileName);

                                // Remove it from our memory cache.
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                {
                                    // Dropping the entry makes getCacheMap return null for this
                                    // name, so a later switchToFile to it would create a fresh map
                                    // and start a new load.
                                    cacheMaps.remove(fileName);
                                }

                                removed = true;
                            };
                        };

                        // Did we remove the selected file from our cache map?
                        if (removed)
                        {
                            // Stamping a change makes hasPendingChanges true, so the merged map is
                            // written to currentFileName by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            // Notify listeners
                            broadcastLoaded(fileName);
                        }
                    }

                    // Is this file the current file?
                    else if (fileName.equals(currentFileName))
                    {

                        // Load the cache map and make it the current cache.
                        switchToFile(fileName, true);

                        // were we in the middle of processing another load request?
                        if (fileName.equals(queuedLoadFileName))
                        {
                            // Clearing a queued load of this same name keeps
                            // AudioCacheSaverReceiver from loading again a file whose data has
                            // just arrived.
                            queuedLoadFileName = "";
                        };
                        // Stamping a change lets saveIfChanged write back the loaded map merged
                        // with the previous current map. switchToFile ran while loadingFilename
                        // still named this file, so a loadFile call inside it is refused by
                        // loadFile's guard; the name is cleared only after the broadcast has gone
                        // out.
                        lastChangeTime = System.currentTimeMillis();

                        // Notify listeners
                        broadcastLoaded(fileName);

                        // We're done.
                        loadingFilename = "";
                    };
                };
            }

            else if (LOADER_BROADCAST_CANCELLED.equals(action))
            {
                // Only the load tracked in loadingFilename is reported as cancelled; cancellations
                // for any other file name are ignored and leave loadingFilename as it was.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Was selected file the one being loaded?
                if (fileName != null && fileName.equals(loadingFilename))
                {
                    // Notify listeners
                    broadcastCancelled(fileName);

                    loadingFilename = "";
                };
            }

            else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
            {
                // Was a "merge and delete" requested?
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge-and-delete load a missing file is flagged in preferences, so later
                // mergeAndDeleteFile calls skip that name without starting the loader; for a
                // normal load of the tracked file it is reported as a plain BROADCAST_ERROR.
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete)
                {
                    // Remember that this file doesn't exist anymore.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    // Was selected file the one being loaded?
                    if (fileName != null && fileName.equals(loadingFilename))
                    {
                        // Notify listeners
                        broadcastError();

                        loadingFilename = "";
                    };
                };
            }

            else if (LOADER_BROADCAST_ERROR.equals(action))
            {
                // Was a "merge and delete" requested?
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during merge-and-delete loads are dropped without a broadcast and without
                // a preferences flag, so mergeAndDeleteFile may try the same file again later.
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete)
                {
                    // Was selected file the one being loaded?
                    if (fileName != null && fileName.equals(loadingFilename))
                    {
                        // Notify listeners
                        broadcastError();

                        loadingFilename = "";
                    };
                };
            };
        }
    };

    /**
     * Finishes the save named in savingFilename. Each of the three outcomes clears savingFilename
     * and then starts any load waiting in queuedLoadFileName; only a successful save moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action))
            {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A save started for another name since this one replaced savingFilename, so a
                // completion for the older name is ignored here.
                if (fileName != null && fileName.equals(savingFilename))
                {
                    // The stamp is taken on completion, so any change recorded before this moment,
                    // including ones made while the saver ran, no longer counts as pending. Cancel
                    // and error leave lastSaveTime alone, keeping the changes pending for the next
                    // saveIfChanged.
                    lastSaveTime = System.currentTimeMillis();

                    // Notify listeners
                    Intent i = new Intent();
                    i.setAction(BROADCAST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(i);

                    // Cleared so startSave accepts a new save of the same file name again.
                    savingFilename = "";

                    // Was a load request queued while we were saving?
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        // Resume loading from same queued file.
                        loadFile(queuedLoadFileName);
                        // loadFile already clears queuedLoadFileName when it starts that name;
                        // resetting it here also covers a name loadFile refused because that file
                        // was already loading.
                        queuedLoadFileName = "";
                    };
                };
            }

            else if (SAVER_BROADCAST_CANCELLED.equals(action))
            {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFilename))
                {
                    // Notify listeners
                    broadcastCancelled(fileName);

                    // Same bookkeeping as a successful save except lastSaveTime, so the unsaved
                    // changes stay pending and BROADCAST_CANCELLED carries the file name.
                    savingFilename = "";

                    // Was a load request queued while we were saving?
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        // Start loading the queued file.
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    };
                };
            }

            else if (SAVER_BROADCAST_ERROR.equals(action))
            {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFilename))
                {
                    // Notify listeners
                    broadcastError();

                    // As for a cancelled save: savingFilename is freed, lastSaveTime is kept, and
                    // the waiting load, if any, is started.
                    savingFilename = "";

                    // Was a load request queued while we were saving?
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        // Start loading the queued file.
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    };
                };
            };
        }
    };

    /**
     * Tracks FileDownloader requests by fromUri. Each broadcast carries the cache file name the
     * request was made under; when it equals currentFileName, or the current map already marks the
     * item downloaded, the current map is updated, otherwise most events are dropped and a
     * finished download is handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Requests made before a switch to another cache file carry the old name, so the match
            // is false for them; an empty name matches only while currentFileName is empty too,
            // for example a download started before any file was chosen.
            final boolean audioCacheFileNameMatch = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {

                    // Events for another cache file are dropped unless the current map already
                    // lists the item as downloaded.
                    if (!audioCacheFileNameMatch && !cache.isItemDownloaded(fromUri))
                    {
                        return;
                    };

                    // toPath is forwarded unchanged in BROADCAST_DOWNLOADING. Adding the URI to
                    // pendingDownloads again is harmless for a request download() already
                    // recorded, since the set ignores duplicates.
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Set item status to "downloading".
                    cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Make sure item is in pending downloads list.
                    addPendingDownload(fromUri);

                    // Notify listeners
                    Intent i = new Intent();
                    i.setAction(BROADCAST_DOWNLOADING);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FROM_URI, fromUri);
                    i.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(i);

                };
            };

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Only requests of the current file, or items the current map already marks
                    // downloaded, change the current map here: the item is pinned, set DOWNLOADED
                    // and then autoplay is fired.
                    if (audioCacheFileNameMatch || cache.isItemDownloaded(fromUri))
                    {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Pin the item in the cache.
                        cache.setItemPinned(fromUri, true);

                        // Set it as "downloaded" in our memory cache.
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        final boolean startAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The PendingIntent comes back inside the downloader's broadcast; if its
                        // sender has cancelled it, the exception is swallowed so the remaining
                        // bookkeeping still runs.
                        if (startAutoplay)
                        {
                            // Retrieve the autoplay pending intent from the download request.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    // Send it.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                };
                            };
                        };

                        // Remove it from the pending downloads list.
                        boolean decrement = audioCacheFileNameMatch || isDownloading(fromUri);
                        // decrement was computed before this removal because isDownloading looks
                        // in pendingDownloads; computed afterwards that check would fail, and a
                        // download under a non-matching file name would never be counted down.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                // Set back to null when empty, which is the state
                                // addPendingDownload and isDownloading treat as nothing pending.
                                pendingDownloads = null;
                            }
                        };

                        // Notify listeners
                        broadcastDownloaded(fromUri, toPath);

                        if (decrement)
                        {
                            // Each request started by download() raised activeDownloads once. With
                            // two downloads running, the first completion leaves 1 and keeps the
                            // foreground notification; the second reaches 0, starts saveIfChanged
                            // and removes the notification. Clamping at 0 absorbs extra end
                            // events.
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // Ensure cache is saved.
                                saveIfChanged();

                                // Make sure notification is removed.
                                stopForeground(true);
                            };
                        };
                    };

                    // When the download was requested for another cache file,
                    // ask the AudioCacheUpdater to add the item to that file.
                    if (!audioCacheFileNameMatch)
                    {
                        // A request made under another cache file name is passed to
                        // AudioCacheUpdater with every extra of this broadcast, autoplay ones
                        // included, plus EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY and EXTRA_PATH; an
                        // empty file name, URI or path skips this step, and
                        // AudioCacheUpdaterReceiver later ends the request.
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0)
                        {
                            // Start the AudioCacheUpdater.
                            Intent updater = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                updater.putExtras(intent.getExtras());
                            };
                            // Pass along the cache file name embedded in the download request.
                            updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                            updater.putExtra(EXTRA_KEY, fromUri);
                            updater.putExtra(EXTRA_PATH, toPath);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService on earlier versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        };
                    };
                };
            }

            else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Progress for another cache file's request is ignored unless the current map
                    // already marks the item downloaded.
                    if (!audioCacheFileNameMatch && !cache.isItemDownloaded(fromUri))
                    {
                        return;
                    };

                    // Byte counts are narrowed to int for setProgress: with a total of 8,000,000
                    // and progress of 2,000,000 the bar is a quarter full. The notification is
                    // posted under the same id startForeground used, so it replaces the foreground
                    // notification instead of adding a second one.
                    final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Only the last path segment is shown: a toPath of /music/cache/track.mp3
                    // gives track.mp3, a backslash is searched only when no slash is found, a path
                    // with neither is shown whole, and a null toPath leaves the text empty.
                    String fileName = "";
                    if (toPath != null)
                    {
                        fileName = toPath;
                        int pos = fileName.lastIndexOf('/');
                        if (pos < 0)
                        {
                            pos = fileName.lastIndexOf('\\');
                        };
                        if (pos >= 0)
                        {
                            fileName = fileName.substring(pos + 1);
                        };
                    };

                    // Create a notification that indicates download progress.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Display notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                };
            }

            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // A cancellation changes the item's status only for current-file requests or
                    // items already marked downloaded; the counter drops only for current-file
                    // requests or URIs still in pendingDownloads.
                    if (!audioCacheFileNameMatch && !cache.isItemDownloaded(fromUri))
                    {
                        return;
                    };

                    // Set it as "cancelled" in our memory cache.
                    cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Is this item one of our pending downloads?
                    if (audioCacheFileNameMatch || isDownloading(fromUri))
                    {

                        // Remove it from the list.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            };
                        };

                        // Same countdown as for a finished download: at 0 the cache is saved if it
                        // changed and the foreground notification is removed.
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Ensure cache is saved.
                            saveIfChanged();

                            // Make sure notification is removed.
                            stopForeground(true);
                        };
                    };
                };
            }

            else if (DOWNLOADER_BROADCAST_ERROR.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 )
                {
                    // Failed requests for another cache file are dropped unless the current map
                    // already marks the item downloaded; otherwise the item is set to ERROR and
                    // listeners hear of it.
                    if (!audioCacheFileNameMatch && !cache.isItemDownloaded(fromUri))
                    {
                        return;
                    };

                    // Set it as "error" in our memory cache.
                    cache.setItemStatus(fromUri, CacheItem.Status.ERROR);

                    // Retrieve the error message.
                    final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message is sent in EXTRA_ERROR_MESSAGE of BROADCAST_ERROR, as
                    // broadcastErrorMessage does.
                    if (error != null && error.length() > 0)
                    {
                        // Notify listeners
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ERROR);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_ERROR_MESSAGE, error);
                        broadcastManager.sendBroadcast(i);
                    }
                    else
                    {
                        // Notify listeners
                        broadcastError();
                    };

                    // Is this item one of our pending downloads?
                    if (audioCacheFileNameMatch || isDownloading(fromUri))
                    {

                        // Remove it from the list.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            };
                        };

                        // A failure ends a request just as a completion does, so it counts down
                        // activeDownloads too; without this the service would stay in the
                        // foreground with the notification after the last request failed.
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Ensure cache is saved.
                            saveIfChanged();

                            // Make sure notification is removed.
                            stopForeground(true);
                        };
                    };
                };
            };
        }
    }

    /**
     * Ends the requests handed to AudioCacheUpdater, with items keyed by EXTRA_KEY. Only URIs
     * still in pendingDownloads count down activeDownloads, so a download already counted down by
     * FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0)
                {
                    final String toPath = intent.getStringExtra(EXTRA_PATH);

                    // For a download saved into another cache file, autoplay fires only once the
                    // updater reports success, using the PendingIntent carried over from the
                    // downloader's extras.
                    final boolean startAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (startAutoplay)
                    {
                        // Retrieve the autoplay pending intent from the download request.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // Send it.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            };
                        };
                    };

                    // If the item is one of our pending downloads,
                    // remove it from the pendingDownloads list.
                    boolean decrement = isDownloading(fromUri);
                    // decrement was read before this removal, for the same reason as in
                    // FileDownloaderReceiver.
                    if (decrement)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                    };

                    // Notify listeners
                    broadcastDownloaded(fromUri, toPath);

                    // BROADCAST_DOWNLOADED is sent whether or not the item was still pending; the
                    // countdown and a possible save follow it.
                    if (decrement)
                    {
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Ensure cache is saved.
                            saveIfChanged();

                            // Make sure notification is removed.
                            stopForeground(true);
                        };
                    };
                };
            }

            else if (UPDATER_BROADCAST_CANCELLED.equals(action))
            {
                // Unlike FileDownloaderReceiver, cancel and error here change no item status and
                // send no broadcast; they only end the pending request and count it down.
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Is this item one of our pending downloads?
                    if (isDownloading(fromUri))
                    {
                        // Remove it from the list.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            };
                        };

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Ensure cache is saved.
                            saveIfChanged();

                            // Make sure notification is removed.
                            stopForeground(true);
                        };
                    };
                };
            }

            else if (UPDATER_BROADCAST_ERROR.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Is this item one of our pending downloads?
                    if (isDownloading(fromUri))
                    {
                        // Remove it from the list.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            };
                        };

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Ensure cache is saved.
                            saveIfChanged();

                            // Make sure notification is removed.
                            stopForeground(true);
                        };
                    };
                };
            };
        }
    };

    /**
     * Each receiver is created and registered once in onCreate and set back to null when it is
     * unregistered in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Local broadcast channel used in both directions: helper results come in through the
     * receivers and the service's BROADCAST_* intents go out.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so the table of maps by cache file name outlives any single service instance and is
     * shared through putCacheMap and getCacheMap; it stays null until the first put.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * URIs with a download request still open; null rather than empty when nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * File name of the save in flight, empty when none; while it is set, another save of the same
     * name is ignored by startSave.
     */
    private String savingFilename;
    /**
     * File name of the normal load in flight, empty when none; loadFile refuses the same name
     * while it is set, and merge-and-delete loads leave it alone.
     */
    private String loadingFilename;
    /**
     * Name of the file the current map belongs to; empty until setCurrentFile or switchToFile
     * picks one, and the save target of saveIfChanged.
     */
    private String currentFileName = "";
    /**
     * Name of a load waiting for a save to end; AudioCacheSaverReceiver starts it after any save
     * outcome and then clears it.
     */
    private String queuedLoadFileName = "";
    /**
     * Number of download requests started by download() that have not yet ended; it never goes
     * below 0 and reaching 0 ends foreground mode.
     */
    private int activeDownloads;

    /**
     * Built once by getNotificationBuilder and reused for every download notification, so text and
     * progress set on it carry over into later builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Both hold System.currentTimeMillis() values and start at 0; a save is due when
     * lastChangeTime is later than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Optional extra receiver of item status changes, called after BROADCAST_STATUS_CHANGE has
     * been sent when it is set.
     */
    private AudioCacheListener.ItemStatusListener listener;

    /**
     * Given to each map as its CacheMapListener; a deletion result becomes BROADCAST_DELETED on
     * success or BROADCAST_ERROR with a localized message naming the path on failure.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener()
    {
        @Override
        public void onFileDeleted(String fromUri, String filePath, boolean result)
        {
            if (result)
            {
                // Notify listeners
                broadcastDeleted(fromUri, filePath);
            }
            else
            {
                // Unable to delete file...
                final String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(fromUri, errorMessage);
            };
        }
    };

    /**
     * Declared after mapListener because field initializers run in textual order; placed earlier,
     * the map would receive a null listener. Its status listener is attached only in onCreate,
     * since cacheListener is initialized below.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

    /**
     * Attached to every map that becomes current. Any status change stamps lastChangeTime, which
     * also marks the cache as needing a save, and is then rebroadcast to listeners.
     */
    private AudioCacheListener.ItemStatusListener cacheListener = new AudioCacheListener.ItemStatusListener()
    {
        @Override
        public void onItemStatusChanged(String fromUri, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            // Notify listeners.
            Intent i = new Intent();
            i.setAction(BROADCAST_STATUS_CHANGE);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // name() sends the enum constant's name, for example DOWNLOADED for
            // CacheItem.Status.DOWNLOADED, so listeners can turn it back with valueOf.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILE, fromUri);
            broadcastManager.sendBroadcast(i);

            if (listener != null)
            {
                listener.onItemStatusChanged(fromUri, status);
            };
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Return a binder that gives access to this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Allows onRebind() to be called.
        return true;
    }

    /**
     * Sets up what the receivers and the download path rely on, in order: broadcastManager first,
     * since every registration and broadcast uses it, then the notification manager and channel, a
     * usable current map with its status listener, and the four receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create the notification manager we'll be using for the file downloads.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O; low importance with no lights, vibration, badge or
        // lock-screen content keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create a notification channel for it.
            final NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        };

        // The field initializer normally supplies a map; this covers a null or the EMPTY map so
        // later calls on cache work on a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            // Create a default (empty) cache map.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        };

        // Attach the status listener to the cache.
        cache.itemStatusListener = cacheListener;

        // Each filter lists exactly the actions its receiver branches on, so broadcasts with other
        // actions never reach it.
        if (downloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            };
        };

        if (saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);

                savingFilename = "";
            };
        };

        if (loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFilename = "";
            };
        };

        if (updaterReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            };
        };
    }

    /**
     * Receivers are unregistered before the final save, so the saver's completion broadcast no
     * longer reaches this instance; the in-flight file names are reset along the way.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        };

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        };

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        };

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        };

        // Save pending cache changes.
        saveIfChanged();

        // The map can stay reachable through the static cacheMaps, so its listener fields are
        // cleared to drop references to this service; afterwards cache is null and the public
        // accessors return their default values.
        if (cache != null)
        {
            cache.itemStatusListener = null;
            cache.cacheMapListener = null;
        };
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {

        super.onLowMemory();
    }

    /**
     * Dispatches start intents by action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        // ACTION_START changes nothing here; by the time it arrives onCreate has already
        // registered the receivers and prepared the current map.
        if (action.equals(ACTION_START))
        {
        }

        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            };

            // With EXTRA_ONLY_IF_CHANGED set the save runs only if lastChangeTime is later than
            // lastSaveTime; without it the save is started even when nothing changed. A name still
            // empty after the fallback to currentFileName is ignored by startSave.
            final boolean conditional = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!conditional || hasPendingChanges())
            {
                saveFile(fileName);
            };
        }

        else if (action.equals(ACTION_LOAD_CACHE))
        {
            final String extraFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Example: with no EXTRA_FILENAME and currentFileName a.cache, a.cache is loaded; with
            // both empty, loadFile receives an empty or null name and does nothing.
            final String fileName = ((extraFileName == null || extraFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)?
                    currentFileName:extraFileName;
            loadFile(fileName);
        }

        else if (action.equals(ACTION_SET_ITEM))
        {
        }

        else if (action.equals(ACTION_DOWNLOAD))
        {
            // The PendingIntent is built by the caller and passed through download to
            // FileDownloader unchanged.
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals(ACTION_DELETE))
        {
            // The boolean result of deleteCachedFile is dropped here; listeners learn the outcome
            // only through BROADCAST_DELETED or BROADCAST_ERROR from its callback.
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        };

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called once per outgoing download request; raising the counter here pairs every request with
     * exactly one countdown in the receivers, and the shared notification id lets progress updates
     * replace this notification.
     */
    private void startDownloadForeground(Notification notification)
    {
        activeDownloads++;

        // Invoke superclass method.
        startForeground(R.id.audio_download_notification, notification);
    }

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Registers a map under a cache file name or, with a null map, removes the entry; null or
     * empty names are ignored. ConcurrentHashMap rejects null values, which is why null means
     * removal instead of being stored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            };
            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(filename, cacheMap);
                }
                else
                {
                    cacheMaps.remove(filename);
                };
            };
        };
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        return (filename != null && filename.length() > 0 && cacheMaps != null)?
                cacheMaps.get(filename):null;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * mergeAndDeleteFile call right after this already sees the flag.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // Remember that this file doesn't exist anymore.
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    final String key = PREFERENCE_NOTFOUND_PREFIX + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                };
            };
        };
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, because the intent carries
     * only the name and the map must be reachable by it. A repeat for the name already saving is
     * dropped; a different name replaces savingFilename, so only the newest save's broadcasts are
     * acted on.
     */
    private void startSave(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null)
        {
            if (!filename.equals(savingFilename))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Register the cache map under that file name.
                putCacheMap(filename, cacheMap);
                // The saver returns the file name in its broadcasts.
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            };
        };
    }

    /**
     * Makes the map registered for fileName the current cache. Without one, a new empty map
     * becomes current, is registered, and loadFile starts AudioCacheLoader for the name. With one,
     * merge copies the old current map into it through mergeFrom first. currentFileName is updated
     * in both cases.
     */
    private void switchToFile(String fileName, boolean merge)
    {
        // Is there a map associated with this file name?
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null)
        {
            // No, create a new cache map.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            cache.itemStatusListener = cacheListener;
            // Add it to the list of cache maps.
            putCacheMap(fileName, cache);
            // Load the new map from file.
            loadFile(fileName);
        }
        else
        {
            // Yes, make it the current cache map.
            newMap.cacheMapListener = mapListener;
            newMap.itemStatusListener = cacheListener;
            // Merge the new cache map with the current one.
            if (merge && cache != null && newMap != cache)
            {
                newMap.mergeFrom(cache);
            };
            cache = newMap;
        };

        currentFileName = fileName;
    }

    /**
     * Used when the last download ends and in onDestroy; while currentFileName is still empty,
     * startSave ignores the call and the changes stay pending.
     */
    private void saveIfChanged()
    {
        // Have any changes been made?
        if (hasPendingChanges())
        {
            startSave(currentFileName, cache);
        };
    }

    /**
     * Always saves the current map whatever fileName names, so setCurrentFile calls it before
     * switchToFile replaces cache.
     */
    private void saveFile(String fileName)
    {
        startSave(fileName, cache);
    }

    /**
     * Starts AudioCacheLoader with plain startService. A second request for a file already loading
     * is dropped until a loader broadcast for that name clears loadingFilename.
     */
    void loadFile(String fileName)
    {
        // Only if the filename is valid and is not already
        // in the process of being loaded.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFilename = fileName;
            startService(intent);
            if (fileName.equals(queuedLoadFileName))
            {
                queuedLoadFileName = "";
            };
        };
    }

    /**
     * The AudioCacheListener setters forward to the current map and do nothing once onDestroy has
     * cleared cache.
     */
    @Override
    public void setItemSize(String fromUri, int size)
    {
        if (cache != null)
        {
            cache.setItemSize(fromUri, size);
        };
    }

    @Override
    public void setItemStatusAndSize(String fromUri, int size, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setItemStatusAndSize(fromUri, size, status);
        };
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setItemStatus(fromUri, status);
        };
    }

    void broadcastLoaded(String fileName)
    {
        // Notify listeners
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    void broadcastDownloaded(String fromUri, String toPath)
    {
        // Notify listeners
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    void broadcastDeleted(String fromUri, String toPath)
    {
        // Notify listeners
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * BROADCAST_ERROR in this form carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    void broadcastError()
    {
        // Notify listeners
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(i);
    }

    void broadcastCancelled(String filename)
    {
        // Notify listeners
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Both callers pass the item's fromUri, so EXTRA_FILE holds a URI in this broadcast.
     */
    void broadcastErrorMessage(String fileName, String errorMessage)
    {
        // Notify listeners
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        i.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent by download() when the item's file already exists and overwrite is false, in place of
     * any download events.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        // Notify listeners
        Intent i = new Intent();
        i.setAction(BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Example: a change stamped at 1,000 ms after a save stamped at 900 ms gives true; before any
     * change both are 0 and nothing is pending.
     */
    private boolean hasPendingChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * filename must not be null. From no current file, the map in use is merged into the new
     * file's map, so items gathered before any file was chosen are kept; from another file, the
     * old map is registered and saved under its own name first and the switch happens without
     * merging. With cache null it switches directly.
     */
    public void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                // Are we already working with the specified filename?
                if (filename.equals(currentFileName))
                {
                    // Ignore request.
                    return;
                };
                // Without a valid current cache filename, merge the current map into the new one.
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchToFile(filename, true);
                    return;
                };
                // Associate the cache map with the current file.
                putCacheMap(currentFileName, cache);
                // Start saving the current file.
                saveFile(currentFileName);
            };

            // Use filename as current file.
            switchToFile(filename, false);
        };
    }

    /**
     * Built lazily the first time a download needs a notification; ongoing and alert-once settings
     * let repeated progress updates refresh one silent notification.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        };
        return notificationBuilder;
    }

    /**
     * The ArraySet is created on first use; adding a URI already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        };
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending; download() uses it to return early and the
     * receivers use it to decide whether to count down.
     */
    boolean isDownloading(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Shorthand for a plain download that reuses an existing cached file and starts no autoplay.
     */
    public boolean downloadFile(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when a request is already pending, when the cached file exists and overwrite is
     * false, or when a new request was sent; false for a null cache, a null or empty URI, or no
     * network. A new request raises activeDownloads and enters the foreground before
     * FileDownloader starts.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // If item is already being downloaded, there's nothing more to do.
        if (isDownloading(fromUri))
        {
            return true;
        };

        String toPath;

        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // An entry whose file has gone from disk falls through to a fresh download instead of
            // reporting BROADCAST_ALREADY_IN_CACHE.
            if (!overwrite && cache.isItemInCache(fromUri))
            {
                toPath = cache.getItemPath(fromUri);
                if (new File(toPath).exists())
                {
                    // Should be set as "ready" in our memory cache.
                    cache.setItemStatus(fromUri, CacheItem.Status.READY);

                    // Notify listeners
                    broadcastAlreadyInCache(fromUri, toPath);

                    // Item is already in the cache. We may return true right away.
                    return true;
                };
            };

            // Make sure network is available.
            if (NetworkUtils.isNetworkAvailable())
            {
                // Create a default notification builder the first time around.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Only a request that goes out raises the counter, since only it gets an end event.
                startDownloadForeground(notification);

                // Set item as "queued" to provide the user with immediate feedback...
                cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);

                // Prepare the caching request. The FileDownloaderReceiver will take care of the rest.
                new File(cache.getCacheDirectory()).mkdirs();
                // Generate a path for it and associate it with the fromUri.
                toPath = cache.createItemPath(fromUri);
                // The path is stored in the map before the request is built, so the EXTRA_TO_PATH
                // read back from the map equals toPath.
                cache.setItemPath(fromUri, toPath);

                // Create intent to request the download via the FileDownloader.
                Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
                downloader.putExtra(EXTRA_FROM_URI, fromUri);
                downloader.putExtra(EXTRA_TO_PATH, cache.getItemPath(fromUri));
                downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                // Autoplay travels as a flag plus an optional PendingIntent; both come back in the
                // downloader's broadcast and, for another cache file, through AudioCacheUpdater.
                downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Embed the current cache file name in the download request.
                // We'll need it for later.
                downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                // Use a timestamp so we can tell the last request from previous ones.
                downloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    // Specify an intent the FileDownloader can send
                    // via a PendingIntent when the download is complete.
                    downloader.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                };

                // Don't overwrite an existing file.
                downloader.putExtra(EXTRA_OVERWRITE, false);

                // Reject HTML responses.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                // Start the download request.
                startService(downloader);

                // Recording the URI makes a repeated download() for the same item return early
                // instead of sending a second request and raising the counter twice.
                addPendingDownload(fromUri);

                // Return true since initial download request has been started.
                return true;
            };
        };

        // Unable to download the file.
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; local status, pendingDownloads and
     * the counter change only when FileDownloaderReceiver handles the downloader's answer.
     */
    public void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.Status status = cache.getItemStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                // If the download is active, stop it.
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Allows AudioCacheService to know if the fromUri was for
                // an item to be saved in the current cache.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            };
        };
    }

    /**
     * Returns true whenever the network check passes and the item is in the current map, even
     * before the asynchronous delete finishes; false otherwise. A file already missing is unpinned
     * and set READY at once without a broadcast; an existing one is deleted by FileDeleteTask,
     * whose callback unpins it and broadcasts the result.
     */
    public boolean deleteCachedFile(final String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // Make sure network is available and the cache has a path for the item.
            if (NetworkUtils.isNetworkAvailable() && cache.isItemInCache(fromUri))
            {
                final String filePath = cache.getItemPath(fromUri);
                // An empty stored path leaves the item untouched but still counts as in the cache,
                // so true is returned.
                if (filePath != null && filePath.length() > 0)
                {
                    // Does the item's file exist?
                    final File file = new File(filePath);
                    if (file.exists())
                    {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public void onDeleteComplete(boolean result)
                            {
                                if (result)
                                {
                                    // Item can safely be removed from the cache.
                                    cache.setItemPinned(fromUri, false);

                                    // Set item as "ready" to provide the user with immediate feedback...
                                    cache.setItemStatus(fromUri, CacheItem.Status.READY);

                                    // Notify listeners
                                    broadcastDeleted(fromUri, filePath);
                                }
                                else
                                {
                                    // Unable to delete the file...
                                    final String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    broadcastErrorMessage(fromUri, errorMessage);
                                };
                            }
                        });
                        task.execute(filePath);
                    }
                    else
                    {
                        // Item can safely be removed from the cache.
                        cache.setItemPinned(fromUri, false);

                        // Set item as "ready" to provide the user with immediate feedback...
                        cache.setItemStatus(fromUri, CacheItem.Status.READY);
                    };
                };

                // The item was in the cache.
                return true;
            };
        };
        return false;
    }

    /**
     * These accessors answer from the current map; after onDestroy they return CacheItem.empty(),
     * false or an empty string instead.
     */
    public CacheItem getCacheItem(String fromUri)
    {
        return (cache != null)?cache.getItem(fromUri):CacheItem.empty();
    }

    public boolean isItemDownloaded(String fromUri)
    {
        return (cache != null)?cache.isItemDownloaded(fromUri):false;
    }

    public boolean isItemInCache(String fromUri)
    {
        return (cache != null)?cache.isItemInCache(fromUri):false;
    }

    public String getItemPath(String fromUri)
    {
        return (cache != null)?cache.getItemPath(fromUri):"";
    }

    public String getItemFileName(String fromUri)
    {
        return (cache != null)?cache.getItemFileName(fromUri):"";
    }

    public String getCacheDirectory()
    {
        return (cache != null)?cache.getCacheDirectory():"";
    }

    public void setItemPinned(String fromUri, boolean pinned)
    {
        if (cache != null)
        {
            cache.setItemPinned(fromUri, pinned);
        };
    }

    /**
     * filename must not be null. Names flagged by markNotFound are skipped without starting the
     * loader, and the load is started without setting loadingFilename, so it can run beside a
     * normal load; the merge, delete and flagging happen later in AudioCacheLoaderReceiver.
     */
    public void mergeAndDeleteFile(String filename)
    {
        if (filename.length() > 0)
        {
            boolean fileNotFound = false;
            // Do we already know that this file doesn't exist anymore?
            SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            if (prefs != null)
            {
                final String key = PREFERENCE_NOTFOUND_PREFIX + filename;
                fileNotFound = prefs.getBoolean(key, false);
            };

            // The current file is never merged and deleted.
            if (!fileNotFound && !filename.equals(currentFileName))
            {
                // Load the file; the AudioCacheLoaderReceiver merges
                // and deletes it once it's loaded.
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            };
        };
    }
}
