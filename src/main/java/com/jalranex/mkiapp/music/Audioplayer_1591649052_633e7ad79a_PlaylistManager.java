/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by intent
 * action. Loading goes through loadPlaylist, expanding builds a new playlist from four resource
 * string arrays with Playlist.PlaylistExpander, and saving goes through savePlaylist. Every status
 * change is stored both in a volatile field and in SharedPreferences, so the static readStatus and
 * is...() helpers can report progress from other components. The loaded or expanded playlist lives
 * in a static field that later EXPAND and SAVE requests read. A CANCEL is handled in
 * onStartCommand on the main thread, so it can flag a loader or expander that the worker thread is
 * still running.
 */
package com.jalranex.mkiapp.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591649052_633e7ad79a_PlaylistManager extends IntentService {
    /**
     * Latest status held in memory. Broadcasts copy its name into EXTRA_STATUS, and onDestroy
     * reads it to leave a running save alone.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that it outlives each service instance, which IntentService destroys once its
     * queue is empty. A successful load, a successful expand or setCurrentPlaylist sets it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Names the SharedPreferences file that holds the persisted status under the key "STATUS";
     * getPrefix also builds on it.
     */
    private static final String PREFS_NAME = "com.jalranex.mkiapp.music.Audioplayer_1591649052_633e7ad79a.PlaylistManager";
    private static final String ACTION_LOAD = "com.jalranex.mkiapp.music.Audioplayer_1591649052_633e7ad79a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jalranex.mkiapp.music.Audioplayer_1591649052_633e7ad79a.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.jalranex.mkiapp.music.Audioplayer_1591649052_633e7ad79a.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.jalranex.mkiapp.music.Audioplayer_1591649052_633e7ad79a.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.jalranex.mkiapp.music.Audioplayer_1591649052_633e7ad79a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalranex.mkiapp.music.Audioplayer_1591649052_633e7ad79a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalranex.mkiapp.music.Audioplayer_1591649052_633e7ad79a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jalranex.mkiapp.music.Audioplayer_1591649052_633e7ad79a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.jalranex.mkiapp.music.Audioplayer_1591649052_633e7ad79a.PlaylistManager.broadcast.ERROR";
    /**
     * The extras below name the fields that callers place in request intents and that receivers
     * read from broadcasts.
     */
    private static final String EXTRA_STATUS = "com.jalranex.mkiapp.music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.jalranex.mkiapp.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.jalranex.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.jalranex.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalranex.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalranex.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalranex.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalranex.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.jalranex.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand, and nothing in this class clears it, so every later
     * LOAD or EXPAND handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1591649052_633e7ad79a_PlaylistManager() {
        super("Audioplayer_1591649052_633e7ad79a_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for the caller to pass to startService. Without the max-age
     * extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591649052_633e7ad79a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;

    }

    /**
     * Returns UNKNOWN when no status has been written yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        SharedPreferences settings = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;

    }

    public static String getPrefix() {

        return PREFS_NAME + ".";

    }

    /**
     * Sets the playlist that a later EXPAND or SAVE works on. The field is static, so the value
     * applies to whichever instance handles those requests.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1591649052_633e7ad79a_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Wraps the playlist in a Playlist.PlaylistFile and writes it under filename. On success it
     * ends in SAVED and a PLAYLIST_SAVED broadcast. A null playlist, a null or empty filename, or
     * an IOException from the write ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write begins, so if the service is destroyed meanwhile,
        // onDestroy does not mark the writer cancelled.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);

    }

    /**
     * Reads the file, rejects it as stale if it is too old, and otherwise converts it to a
     * Playlist and marks the status FRESH. Returns null on stale, NOT_FOUND or ERROR_LOADING, each
     * of which sets its own status. A cancelled or stopped loader also returns null but leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader == null)
            return null;

        try {
            // timeNow is sampled before the read, so time spent reading the file does not count
            // toward the age.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isStopped()) {
                return null;
            }
            long playlistLoadedAt = loader.loadedAt;
            long age = timeNow - playlistLoadedAt;
            // Example: with maxAge 86400000 and loadedAt 90000000 ms before timeNow, age 90000000
            // exceeds maxAge and the result is STALE. A loadedAt later than timeNow gives a
            // negative age, which is also STALE. A maxAge of 0 skips the check entirely.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist here, before the caller sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return playlist;

    }

    /**
     * Updates memory and SharedPreferences together, so broadcasts from this instance and
     * readStatus calls elsewhere report the same status.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        writeStatus("STATUS", status);

    }

    /**
     * commit writes synchronously on the calling worker thread, so the stored status is current
     * before the next broadcast goes out.
     */
    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences settings = null;
        SharedPreferences.Editor editor = null;

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // broadcastManager is set in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastSaved(final String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works without a reference to a service instance and even
     * when none is running.
     */
    static boolean isExpanding(final ContextWrapper context) {

        // The state is read back from SharedPreferences

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        // The state is read back from SharedPreferences

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {

        // The state is read back from SharedPreferences

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    /**
     * IntentService calls onCreate before the first onHandleIntent, so broadcastManager is ready
     * for every broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the queue drains or after stopSelf from a CANCEL. A running or paused expander is
     * cancelled whatever the status is.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
            // Stop the loader, but not while a save is in progress
            if (loader != null && (loader.isRunning() || loader.isPaused()) )
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPaused()) )
            expander.cancel();

        super.onDestroy();

    }


    /**
     * Runs on the worker thread, one intent at a time in arrival order. Each branch sets an
     * in-progress status first, then a final status, then sends its broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

            // A missing filename ends in ERROR_LOADING and an ERROR broadcast, and no file is
            // read.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Do the actual work - load the playlist
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked before the null result because a cancelled load also returns
            // null; it is reported as CANCELLED_LOADING, not NOT_LOADED. A cancelled expander left
            // over from an earlier EXPAND in this instance also counts here.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // If loading was cancelled, report it as an error
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist == null) {
                // If playlist could not be loaded, broadcast PLAYLIST_NOT_LOADED
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                // loader stopped without being cancelled.
                intent2.putExtra(EXTRA_STATUS, status.name());
                intent2.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent2);
            }
            else { // playlist != null
                // If playlist is successfully loaded, broadcast PLAYLIST_LOADED
                if (playlist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent2);
                }
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            boolean saveAfterExpanding = false;
            String filename = "";
            if (playlist != null) {
                playlistId = playlist.id;
                // Missing resource ids default to 0, and getStringArray then throws
                // Resources.NotFoundException on that id.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename with the flag set gives "".equals(null) == false, so
                // saveAfterExpanding is true, and savePlaylist then ends in ERROR_SAVING.
                saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            } else {
                // With nothing loaded there is nothing to expand, so this ends in ERROR_EXPANDING
                // with neither filename nor id in the broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A pending cancel is honoured before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }

            else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        // The four arrays are passed to expand in this order. The templates copied
                        // from the source playlist come with them, and the result is a new
                        // playlist.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.pathTemplate = playlist.pathTemplate;
                        expander.descriptionTemplate = playlist.descriptionTemplate;
                        expander.titleTemplate = playlist.titleTemplate;
                        expander.trackTypeTemplate = playlist.trackTypeTemplate;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked before the null test, so a cancelled expansion reports CANCELLED_EXPANDING
            // rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }

            else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            else {
                // AudioService receives the expanded playlist before currentPlaylist is replaced
                // and PLAYLIST_EXPANDED is sent.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // If playlist is successfully expanded, broadcast PLAYLIST_EXPANDED
                if (expandedPlaylist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intent2);
                }

                // The save runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment, whether it came from a load, an
            // expand or setCurrentPlaylist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
            ;
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it. That lets a CANCEL
     * reach work the worker thread is still doing; the queued CANCEL itself does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set a flag so that we know to bail in between actions.
                cancelled = true;
                // Stop the loader.
                if (loader != null) {
                    // loadPlaylist checks isCancelled after load returns and returns null when it
                    // is set.
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                // Cancel the expander also.
                if (expander != null)
                    expander.cancel();

                // stopSelf leads to onDestroy, where IntentService quits its looper, so intents
                // still waiting in the queue are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
