/*
 * Robolectric tests start the app the way the launcher does and read the tracks the resulting grid
 * shows. launch() clears the static current playlist, builds the activity named by the package's
 * launch intent and waits for three grid children. The tests then compare titles with the resource
 * arrays, check the persisted playlist status, long-press tracks for their info dialog, or tap a
 * track while a LocalServer on port 8765 runs. The second launch in the first test relies on the
 * status and file left by the first launch.
 */
package com.jalranex.mkiapp.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Host host = new Host();

    /**
     * Starts the player as the launcher does and waits until it lists its tracks.
     */
    private RecyclerView launch() throws ClassNotFoundException {
        // Clearing the in-memory playlist makes each launch go through loading or building again,
        // so a second launch must read what the first one saved.
        Audioplayer_1591652102_629f1dd080_PlaylistManager.setCurrentPlaylist(null);
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Resolving the class from the launch intent keeps the test tied to whatever activity the
        // manifest marks as launcher.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The grid is taken to be the first child of the content view; the cast fails otherwise.
        RecyclerView grid = (RecyclerView) content.getChildAt(0);
        // Three children match the three tracks the tests address at positions 0 to 2.
        host.await(() -> grid.getChildCount() == 3);
        return grid;
    }

    private String[] shownTitles(RecyclerView grid) {
        String[] titles = new String[grid.getChildCount()];
        for (int i = 0; i < titles.length; ++i) {
            // Each grid child is cast to a TextView, and its text is taken as the track title.
            titles[i] = ((TextView) grid.getChildAt(i)).getText().toString();
        }
        return titles;
    }

    @Test
    public void firstLaunchBuildsAndSavesThePlaylistAndTheNextLoadsIt() throws Exception {
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(titles, shownTitles(launch()));
        // The first launch finds no saved file, builds the list and saves it, leaving SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1591652102_629f1dd080_PlaylistManager.readStatus(host.app));

        assertArrayEquals(titles, shownTitles(launch()));
        // With the file now present, the second launch loads it, leaving FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1591652102_629f1dd080_PlaylistManager.readStatus(host.app));
    }

    /**
     * Long-presses a track and waits until dialog 3 (loading) is removed; answers dialog 2 if it
     * shows.
     */
    private AlertDialog longPress(RecyclerView grid, int position) {
        ShadowActivity activity = shadowOf((Activity) grid.getContext());
        grid.getChildAt(position).performLongClick();
        // Right after the long click, dialog 3 must already exist as a ProgressDialog; only then
        // does the wait for its removal start.
        assertTrue(activity.getDialogById(3) instanceof ProgressDialog);
        host.await(() -> activity.getDialogById(3) == null);
        Dialog info = activity.getDialogById(2);
        // Null means dialog 2 was never created or is not showing; the third track's case depends
        // on this.
        return (info != null && info.isShowing()) ? (AlertDialog) info : null;
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        RecyclerView grid = launch();
        String[] paths = host.app.getResources().getStringArray(R.array.playlist_files);
        // Metadata is registered per path, so only track 0 gets tags, track 1 gets none, and track
        // 2 makes the retriever throw.
        ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(paths[2]), new IllegalArgumentException("unreadable"));

        AlertDialog tagged = longPress(grid, 0);
        // The format arguments are title, artist, album, genre, an empty fifth field and the path.
        assertEquals(host.app.getString(R.string.track_info, "Morning", "The Band", "First Light", "Folk", "", paths[0]),
                shadowOf(tagged).getMessage().toString());
        // Dismissing keeps the reused dialog 2 from still showing at the next long-press, so a
        // null result later means it was not shown again.
        tagged.dismiss();

        AlertDialog untagged = longPress(grid, 1);
        assertEquals(host.app.getString(R.string.track_info, "Noon", "", "", "", "", paths[1]),
                shadowOf(untagged).getMessage().toString());
        untagged.dismiss();

        assertNull(longPress(grid, 2));
        // When the metadata read fails, no info dialog shows and a toast reports the failure
        // instead.
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapDownloadsTheTrackFromTheLocalServer() throws Exception {
        RecyclerView grid = launch();
        String path = host.app.getResources().getStringArray(R.array.playlist_files)[1];
        // Try-with-resources closes the server, which also releases any gated request, even when
        // an assertion fails.
        try (LocalServer server = new LocalServer(8765)) {
            grid.getChildAt(1).performClick();
            AudioCacheService cache = host.service(AudioCacheService.class);
            host.await(() -> cache.isItemDownloaded(path));
            // Being marked as downloaded is not enough; the cached file must also have content.
            assertTrue(new java.io.File(cache.getItemPath(path)).length() > 0);
        }
    }
}
