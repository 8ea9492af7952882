/*
 * Runs HTTP(S) downloads for the audio cache and reports each step by local broadcast.
 * onStartCommand runs on the main thread and records each CANCEL in the shared map, keyed by
 * source uri. onHandleIntent then handles the queued intents one at a time on the worker thread.
 * For a download it checks that map before starting and again after every chunk read. Each
 * broadcast helper copies the request's extras onto the outgoing intent, so receivers can match a
 * reply to its request by uri or path.
 */
package com.jalranex.mkiapp.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP(S), one request at a time on the
 * IntentService worker thread, and answers with local broadcasts that carry the request's extras.
 * CANCEL is flagged in onStartCommand, on the main thread, so that it reaches a running download.
 */
public class FileDownloader extends IntentService {
    /**
     * A CANCEL intent needs EXTRA_FROM_URI; the optional EXTRA_AUDIO_CACHE_FILENAME is echoed back
     * in the CANCELLED broadcast.
     */
    public static final String ACTION_CANCEL = "com.example.mkiapp.music.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.example.mkiapp.music.FileDownloader.broadcast.";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING",
            BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS",
            BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED",
            BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Each read fills at most this many bytes, and PROGRESS goes out at most once per interval, so
     * a fast download does not flood receivers.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final long PROGRESS_INTERVAL_MILLISECS = 250L;

    /**
     * The uris whose download is cancelled, each with the cancel request's cache file name.
     */
    private final Map<String, String> cancelled = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent joins the worker's queue, so a download already running on
        // the worker sees the flag at its next chunk.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            String cacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            if (fromUri != null) {
                // An empty string stands in for a missing file name because ConcurrentHashMap
                // rejects null values.
                cancelled.put(fromUri, (cacheFileName != null) ? cacheFileName : "");
            }
        }

        // CANCEL is still queued: it clears a flag that no download took.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // The queue runs in order, so a download queued after this cancel finds the flag already
        // cleared and runs normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                cancelled.remove(fromUri);
            }
            return;
        }

        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (fromUri == null || toPath == null) {
            // A missing extra shows as "null" in the message; no file is touched.
            broadcastError(intent, "Nothing to download from " + fromUri + " to " + toPath);
            return;
        }
        // A cancel flagged before this download started stops it before any request, and the flag
        // is consumed here.
        if (broadcastIfCancelled(intent, fromUri)) {
            return;
        }

        File file = new File(toPath);
        // An existing file counts as downloaded without a request unless EXTRA_OVERWRITE is true.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request. Any status outside 200..299, such as 404, goes to
            // the catch below, which deletes whatever is at toPath and sends ERROR.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + fromUri);
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(
                    AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Only the media type is compared, so "Audio/MPEG; charset=UTF-8" becomes
                // "audio/mpeg"; the unacceptable entries must be lowercase to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
                }
            }

            // getContentLength returns -1 when the length is unknown, which becomes 0 here.
            long totalBytes = Math.max(0, connection.getContentLength()), progressBytes = 0;
            boolean wasCancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long lastProgressTime = 0;
                // The flag is checked after a read returns and before its chunk is written, so a
                // blocked read holds the cancel until data or end of stream arrives.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancelled.containsKey(fromUri)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports progress.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        broadcastProgress(intent, progressBytes, totalBytes);
                        lastProgressTime = now;
                    }
                }
            }

            if (wasCancelled) {
                // The partial file is removed, and broadcastIfCancelled consumes the flag and
                // sends CANCELLED.
                file.delete();
                broadcastIfCancelled(intent, fromUri);
                return;
            }
            // A final PROGRESS is always sent. With an unknown length, the total becomes the bytes
            // read, so 0 and 20000 give 20000 of 20000.
            broadcastProgress(intent, progressBytes, Math.max(totalBytes, progressBytes));
            broadcast(BROADCAST_DOWNLOADED, intent);
        }
        catch (IOException e) {
            // Any I/O failure, including a failed write, leaves no file at toPath.
            file.delete();
            broadcastError(intent, e.getMessage());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * CATEGORY_DEFAULT is added so receivers whose filters list that category match. Every request
     * extra, such as the uri and path, rides along.
     */
    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        // The request is copied so the added extras never reach the caller's intent.
        Intent intent = new Intent(request);
        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
        broadcast(BROADCAST_PROGRESS, intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent(request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcast(BROADCAST_ERROR, intent);
    }

    /**
     * Sends CANCELLED, with the cancel request's cache file name, when the uri is flagged.
     */
    private boolean broadcastIfCancelled(Intent request, String fromUri) {
        // Removing the flag means each cancel yields at most one CANCELLED, whether it is consumed
        // here before the request or after the read loop.
        String cacheFileName = cancelled.remove(fromUri);
        if (cacheFileName == null) {
            return false;
        }
        Intent intent = new Intent(request);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
        broadcast(BROADCAST_CANCELLED, intent);
        return true;
    }
}
