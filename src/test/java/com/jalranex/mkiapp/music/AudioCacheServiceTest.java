/*
 * Drives AudioCacheService through a Robolectric Host against a local HTTP server. Each test
 * starts commands directly or by intent, then waits with host.await for broadcasts, cache item
 * states or notifications. It checks downloads, cache hits, HTTP errors, cancel, delete, eviction,
 * saving and loading cache map files, and switching and merging them. Paths under "/gated/" are
 * opened by server.open() only after the test has seen the download in progress.
 */
package com.jalranex.mkiapp.music;

import static com.jalranex.mkiapp.music.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private LocalServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        server = new LocalServer(0);
        // The receiver must register before the service is built, or the service's first
        // broadcasts would be missed.
        host = new Host(BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_ERROR, BROADCAST_DELETED, BROADCAST_SAVED, BROADCAST_LOADED);
        // Host keeps this same instance, so intents it delivers later reach the service the test
        // calls directly.
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent command(String action, String extra, String value) {
        Intent intent = new Intent(action, null, host.app, AudioCacheService.class);
        intent.putExtra(extra, value);
        return intent;
    }

    /**
     * Lists the statuses one uri went through, in the order they were broadcast.
     */
    private List<String> statuses(String uri) {
        return host.broadcasts.stream()
                .filter(i -> BROADCAST_STATUS_CHANGE.equals(i.getAction()) && uri.equals(i.getStringExtra(EXTRA_FILE)))
                .map(i -> i.getStringExtra(EXTRA_STATUS)).collect(java.util.stream.Collectors.toList());
    }

    private String download(String path) {
        String uri = server.uri(path);
        // The command is started directly with startId 1; the FileDownloader intents the service
        // starts are delivered later by host.await.
        service.onStartCommand(command(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri), 0, 1);
        return uri;
    }

    @Test
    public void downloadsTracksIntoTheCache() throws IOException {
        // The second download is held until server.open(), so the first can finish while the
        // second is still in progress.
        String first = download("/one.mp3"), second = download("/gated/two.mp3");

        // While the second track waits half way, its progress shows.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.await(() -> service.isItemDownloaded(first)
                && notifications.getActiveNotifications().length > 0 && shadowOf(shadowOf(notifications)
                .getNotification(R.id.audio_download_notification)).getContentText().toString().endsWith("_two.mp3"));
        assertEquals(20000, shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getMax());
        // The server is opened only after progress was seen, so the second download completes
        // here.
        server.open();
        host.await(() -> service.isItemDownloaded(second));

        // A bound client reads the items.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        for (String uri : Arrays.asList(first, second)) {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
            assertTrue(host.received(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, uri));
            assertTrue(bound.getCacheItem(uri).pinned);
            assertArrayEquals(LocalServer.body(uri.substring(uri.indexOf('/', 7))),
                    Files.readAllBytes(new File(bound.getItemPath(uri)).toPath()));
        }

        // Asking again for a downloaded uri is answered from the cache with no request.
        download("/one.mp3");
        host.await(() -> host.received(BROADCAST_ALREADY_IN_CACHE, EXTRA_FROM_URI, first));

        // The HTML page is expected to be rejected by type, so the item ends in ERROR and its file
        // is gone.
        String page = download("/page.html");
        host.await(() -> service.getCacheItem(page).status == CacheItem.Status.ERROR);
        assertTrue(host.actions().contains(BROADCAST_ERROR));
        assertFalse(new File(service.getItemPath(page)).exists());
        // The cache hit sent no request: the last end event left the foreground.
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void autoplayIntentIsSentWhenTheDownloadIsDone() {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        service.download(server.uri("/three.mp3"), false, true, autoplay);

        host.await(() -> !shadowOf(host.app).getBroadcastIntents().isEmpty());
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelsDeletesAndEvicts() throws IOException {
        // A current file whose map holds one item: the older unpinned item goes, with its file.
        AudioCacheService.putCacheMap("small", new AudioCacheMap(1, null));
        service.setCurrentFile("small");
        AudioCacheMap map = AudioCacheService.getCacheMap("small");
        File evicted = new File(host.app.getCacheDir(), "evicted.mp3");
        new FileOutputStream(evicted).close();
        map.setItemPath("old", evicted.getPath());
        // Adding a second item to a one-item map evicts the older, unpinned "old" and deletes its
        // file.
        map.setItemPath("new", "");
        host.await(() -> host.received(BROADCAST_DELETED, EXTRA_FROM_URI, "old"));
        assertFalse(evicted.exists());
        assertFalse(service.isItemInCache("old"));

        String cancelled = download("/gated/four.mp3");
        host.await(() -> service.getCacheItem(cancelled).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(cancelled);
        // The cancel intent is delivered while the gated download is still held, so its flag is
        // set before the server opens and the next chunk ends the download.
        host.deliver();
        server.open();
        host.await(() -> service.getCacheItem(cancelled).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getItemPath(cancelled)).exists());

        String deleted = download("/five.mp3");
        host.await(() -> service.isItemDownloaded(deleted));
        String path = service.getItemPath(deleted);
        // ACTION_DELETE removes the file and unpins the item but keeps it in the map.
        service.onStartCommand(command(ACTION_DELETE, EXTRA_FROM_URI, deleted), 0, 2);
        host.await(() -> host.received(BROADCAST_DELETED, EXTRA_FROM_URI, deleted));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(deleted).pinned);
    }

    @Test
    public void savesAndLoadsTheCacheMap() {
        service.setItemStatusAndSize("saved-uri", 1234, CacheItem.Status.DOWNLOADED);
        service.setItemPinned("saved-uri", true);
        // The item is downloaded and pinned first, so the load below can check that status, size
        // and pin all survived the round trip.
        service.onStartCommand(command(ACTION_SAVE_CACHE, EXTRA_FILENAME, "saved"), 0, 1);
        host.await(() -> host.received(BROADCAST_SAVED, EXTRA_FILENAME, "saved"));

        // A new process: no map registered, a fresh service loads the file.
        AudioCacheService.putCacheMap("saved", null);
        // A separate instance built outside Host, so nothing it holds comes from the first
        // service.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("saved");
        host.await(() -> host.received(BROADCAST_LOADED, EXTRA_FILENAME, "saved"));
        CacheItem item = fresh.getCacheItem("saved-uri");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(1234, item.size);
        assertTrue(item.pinned);

        // A file that was never saved cannot be opened, so the load ends in ERROR.
        fresh.onStartCommand(command(ACTION_LOAD_CACHE, EXTRA_FILENAME, "never-saved"), 0, 2);
        host.await(() -> host.actions().contains(BROADCAST_ERROR));
    }

    @Test
    public void switchesMergesAndUpdatesCacheFiles() throws IOException {
        service.setCurrentFile("first");
        String uri = download("/gated/six.mp3");
        // Switching away from "first" saves its map, with the new item still QUEUED.
        service.setCurrentFile("second");
        host.await(() -> host.received(BROADCAST_SAVED, EXTRA_FILENAME, "first"));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheService.getCacheMap("first").getItemStatus(uri));

        // The download asked for under "first" ends after the switch: the updater records it there.
        server.open();
        host.await(() -> host.received(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, uri));
        // The map is read back from disk, proving the completed download was written to "first"
        // and not to the current "second".
        AudioCacheMap first = AudioCacheLoader.load(host.app, "first");
        assertTrue(first.isItemDownloaded(uri));
        assertTrue(first.getItem(uri).pinned);
        assertFalse(service.isItemInCache(uri));

        // Merge and delete "first": its items join the current map and its file goes.
        service.mergeAndDeleteFile("first");
        // The merge loads "first" and then deletes both its file and its registered map.
        host.await(() -> host.received(BROADCAST_LOADED, EXTRA_FILENAME, "first"));
        assertTrue(service.isItemDownloaded(uri));
        host.await(() -> !host.app.getFileStreamPath("first").exists());
        assertEquals(null, AudioCacheService.getCacheMap("first"));
    }
}
