/*
 * Runs playlist work queued by intents on a single IntentService worker thread: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving it. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so static helpers
 * such as loadStatus can report progress to other components without a service instance. Each
 * outcome is announced by a local broadcast that carries filename, playlist id or status extras.
 * The loaded or expanded playlist is kept in a static field that outlives the service instance.
 * Cancel intents are handled in onStartCommand on the main thread, which sets flags that the
 * worker checks after loading or expanding.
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

/**
 *
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591651969_392fa9e5a9_PlaylistManager extends IntentService {

    /**
     * Every ACTION_* and BROADCAST_* string starts with this value plus a dot, which is what
     * getActionPrefix returns; the same value also names the shared-preferences file that holds
     * the status.
     */
    public static final String ACTION =
            "com.example.mkiapp.music.Audioplayer_1591651969_392fa9e5a9.PlaylistManager";

    public static final String ACTION_CANCEL =
            ACTION + ".action.CANCEL";

    public static final String ACTION_EXPAND =
            ACTION + ".action.EXPAND";

    public static final String ACTION_LOAD =
            ACTION + ".action.LOAD";

    public static final String ACTION_SAVE =
            ACTION + ".action.SAVE";

    /**
     * Broadcast actions are built from this prefix and are sent only through
     * LocalBroadcastManager, so they stay inside the app process.
     */
    public static final String BROADCAST =
            ACTION + ".broadcast";

    public static final String BROADCAST_ERROR =
            BROADCAST + ".ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST + ".PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST + ".PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST + ".PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST + ".PLAYLIST_SAVED";

    /**
     * Extra keys use their own prefix, separate from ACTION.
     */
    public static final String EXTRA =
            "com.example.mkiapp.music.PlaylistManager";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA + ".extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILENAME =
            EXTRA + ".extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA + ".extra.FILES_RES_ID";

    /**
     * A long in milliseconds; 0 or less turns off the staleness check in loadPlaylist, and a LOAD
     * intent without this extra uses 86400000, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA + ".extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA + ".extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA + ".extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            EXTRA + ".extra.STATUS";

    public static final String EXTRA_TITLES_RES_ID =
            EXTRA + ".extra.TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so the playlist survives between service instances, because IntentService stops
     * itself once its queue is empty; it is set after a successful load or expand and is read by
     * SAVE and EXPAND.
     */
    static private Playlist currentPlaylist;

    static public String getActionPrefix() {
        return ACTION + '.';
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These status helpers read the persisted status rather than the instance field, so an
     * activity can call them whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit LOAD intent with max age 0, so the file is accepted however old it is;
     * the caller still has to pass it to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1591651969_392fa9e5a9_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1591651969_392fa9e5a9_PlaylistManager.class);

        intent.putExtra(Audioplayer_1591651969_392fa9e5a9_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1591651969_392fa9e5a9_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN until some status has been saved, for example before the first request is
     * handled.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = context.getSharedPreferences(ACTION, Context.MODE_PRIVATE);

        if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for text that is not a constant name; here
            // the key is written only by setStatus, using name().
            status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1591651969_392fa9e5a9_PlaylistManager() {
        super(Audioplayer_1591651969_392fa9e5a9_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns null if loading is cancelled or fails, if the file is stale or missing, or on an I/O
     * error. A failure sets ERROR_LOADING; on cancel the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field before load starts, so a cancel arriving during load can reach it
        // through onStartCommand.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                long startDate = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns null without changing the status; onHandleIntent then
                // sees the cancel flags and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: start 10,000, file timestamp 4,000 gives delta 6,000, which is
                    // fresh under a one-day limit; a timestamp later than the start makes delta
                    // negative and the file STALE unless maxAge is 0 or less.
                    long delta = startDate - loader.timestamp;

                    if (maxAge <= 0 || delta >= 0L && delta <= maxAge) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException must be caught before IOException, its superclass, so that
                // a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * commit writes synchronously, so the status is on disk before the broadcast that follows, and
     * loadStatus callers reacting to it read the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences playlistPrefs = getSharedPreferences(ACTION, Context.MODE_PRIVATE);

        if (playlistPrefs != null) {
            SharedPreferences.Editor editor = playlistPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status, which broadcasts and onDestroy read, in step with the persisted
     * copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The status extra is copied from the field, so callers set the error status first; a null
     * filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, and nothing
        // is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so a cancel or onDestroy
            // acts on the save in progress.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action first sets an in-progress status so that the static
        // isLoading/isSaving/isExpanding helpers report it while the work runs.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checks the service-wide flag as well as both workers, since a cancel may
                    // have reached any of them.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);
                // Takes a single snapshot so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = current.id;
                    // Callers must supply all four ids; getStringArray throws
                    // Resources.NotFoundException for the 0 default or any id that is not a string
                    // array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expansion entirely and
                    // returns without touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                        return;
                    } else {
                        if (current != null) {
                            Resources resources = getResources();
                            Playlist expanded;

                            if (resources != null) {
                                // Kept in a field so that onStartCommand or onDestroy can cancel
                                // it while expand runs.
                                expander = new Playlist.PlaylistExpander(current.id, current.name);

                                if (expander == null) {
                                    expanded = null;
                                } else {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descrResId);
                                    String trackTypes[] = resources.getStringArray(typesResId);

                                    // The metadata is copied from the current playlist so that the
                                    // expanded playlist keeps it.
                                    expander.description = current.description;
                                    expander.album = current.album;
                                    expander.artist = current.artist;
                                    expander.imageUrl = current.imageUrl;

                                    expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                }
                            } else {
                                expanded = null;
                            }

                            playlist = expanded;
                        }
                    }

                    // Cancellation is tested before success, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if a playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs in the same worker call, so the status goes from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows the
                        // EXPANDED broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // L'annulation est traitée dans onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already in
     * progress instead of waiting behind it on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The super call queues every intent, the cancel one included, for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is left alone while the status is SAVING, so a save is not marked cancelled; the
     * expander is cancelled whenever it is running or pending.
     */
    @Override
    public void onDestroy() {
        // Dire au loader d'arrêter son travail s'il est encore actif.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
