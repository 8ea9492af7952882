/*
 * Robolectric tests call the playlist manager's onStartCommand directly with action intents, then
 * wait for the broadcast each command ends with. Afterwards they check the persisted status, the
 * static current playlist and the reference held by AudioService. Expanding works on a current
 * playlist that the test sets beforehand. Loading reads a file written by an earlier
 * expand-and-save in the same test.
 */
package com.jalranex.mkiapp.music;

import static com.jalranex.mkiapp.music.Audioplayer_1591652102_629f1dd080_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Host is given the five broadcast actions whose broadcasts the tests inspect.
     */
    private final Host host = new Host(BROADCAST_ACTION_ERROR, BROADCAST_ACTION_PLAYLIST_LOADED,
            BROADCAST_ACTION_PLAYLIST_NOT_LOADED, BROADCAST_ACTION_PLAYLIST_SAVED,
            BROADCAST_ACTION_PLAYLIST_EXPANDED);
    private final Audioplayer_1591652102_629f1dd080_PlaylistManager manager =
            host.service(Audioplayer_1591652102_629f1dd080_PlaylistManager.class);

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(action, null, host.app, Audioplayer_1591652102_629f1dd080_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    private Intent expandIntent(String filename) {
        // The four resource-array ids give the expand its source data; the save flag makes a
        // successful expand end with the saved broadcast instead of the expanded one.
        return intent(ACTION_EXPAND, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Runs the intent and waits for the broadcast it ends with.
     */
    private Intent run(Intent intent, String endAction) {
        // Only broadcasts after this count are searched, so one left by an earlier command cannot
        // satisfy the wait.
        int seen = host.broadcasts.size();
        manager.onStartCommand(intent, 0, 1);
        host.await(() -> host.actions().subList(seen, host.actions().size()).contains(endAction));
        // Taking the last index of the action in actions() assumes it lines up with the same index
        // in broadcasts.
        return host.broadcasts.get(host.actions().lastIndexOf(endAction));
    }

    private String[] array(int id) {
        return host.app.getResources().getStringArray(id);
    }

    private void expandAndSave(String filename) {
        // Expanding needs an existing current playlist; its id "list" should survive the expansion
        // and the save.
        setCurrentPlaylist(new Playlist("list", "The list"));
        run(expandIntent(filename), BROADCAST_ACTION_PLAYLIST_SAVED);
    }

    private static String[] titles(Playlist playlist) {
        return playlist.tracks.stream().map(t -> t.title).toArray(String[]::new);
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        expandAndSave("list.json");

        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        // The expanded broadcast is expected first, at index 0, ahead of the saved one.
        assertEquals(BROADCAST_ACTION_PLAYLIST_EXPANDED, host.actions().get(0));
        Playlist playlist = getCurrentPlaylist();
        assertEquals("list", playlist.id);
        assertArrayEquals(array(R.array.playlist_titles), titles(playlist));
        assertArrayEquals(array(R.array.playlist_files), playlist.tracks.stream().map(t -> t.path).toArray());
        assertEquals("audio/mpeg", playlist.tracks.get(0).trackType);
        // The manager hands the very same instance to AudioService, not a copy.
        assertSame(playlist, AudioService.playlist);

        setCurrentPlaylist(null);
        // With no current playlist, expanding fails and the failure is also persisted as the
        // status.
        Intent error = run(expandIntent("list.json"), BROADCAST_ACTION_ERROR);
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(host.app));
    }

    @Test
    public void loadsSavedPlaylistsUnlessStaleOrMissing() throws InterruptedException {
        expandAndSave("saved.json");
        setCurrentPlaylist(null);

        Intent loaded = run(newLoadIntent(host.app, "saved.json"), BROADCAST_ACTION_PLAYLIST_LOADED);
        assertEquals("list", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertArrayEquals(array(R.array.playlist_titles), titles(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.playlist);

        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age, so the second load
        // reports STALE.
        Thread.sleep(20);
        Intent stale = run(newLoadIntent(host.app, "saved.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L),
                BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));

        // A file that was never saved gives NOT_FOUND, whereas an empty filename is treated as an
        // error and gives ERROR_LOADING.
        Intent missing = run(newLoadIntent(host.app, "never-saved.json"), BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));

        Intent empty = run(newLoadIntent(host.app, ""), BROADCAST_ACTION_ERROR);
        assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveWithoutPlaylistFailsAndCancelStopsAQueuedExpand() {
        // Before any command has run, the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));

        setCurrentPlaylist(null);
        Intent error = run(intent(ACTION_SAVE, "none.json"), BROADCAST_ACTION_ERROR);
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA_STATUS));
        // A failed save must not leave the saving-or-expanding flag set.
        assertFalse(isSavingOrExpanding(host.app));

        setCurrentPlaylist(new Playlist("list", "The list"));
        // The cancel, sent with start id 2 before the expand, stops that expand before it can
        // write its file. The run then ends in CANCELLED_EXPANDING with both flags cleared.
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 2);
        Intent cancelled = run(expandIntent("cancelled.json"), BROADCAST_ACTION_ERROR);
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
        assertFalse(isExpanding(host.app));
        assertFalse(isLoadingOrExpanding(host.app));
        assertFalse(host.app.getFileStreamPath("cancelled.json").exists());
    }
}
