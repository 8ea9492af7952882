/*
 * Runs playlist load, save and expand requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. Progress is kept twice: in the volatile status field, and
 * under the "STATUS" key in private SharedPreferences, so the static getStatus helpers can read it
 * from any component. The static currentPlaylist carries data between requests: a load sets it, an
 * expand reads it and replaces it, and a save writes it out. A cancel request is handled on the
 * main thread in onStartCommand, which flags the loader or expander that the worker thread is
 * using.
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
 * IntentService passes each intent to onHandleIntent in turn on a single worker thread, while
 * onStartCommand, onCreate and onDestroy run on the main thread, so the fields both sides touch
 * are volatile.
 */
public class Audioplayer_1591650682_fd139c83c9_PlaylistManager extends IntentService {

    /**
     * Request actions; ACTION_CANCEL takes effect in onStartCommand, before it would reach the
     * worker queue.
     */
    public static final String ACTION_LOAD = "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager so only receivers registered in this
     * process get them.
     */
    public static final String PLAYLIST_LOADED = "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.example.mkiapp.music.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.example.mkiapp.music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When absent, onHandleIntent uses a one-day maximum age (86400000 ms); a value of zero or
     * less disables the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds the last status written by setStatus; sendError and the PLAYLIST_NOT_LOADED broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel request; the load and expand branches check it before or after their work.
     */
    private volatile boolean cancelled;

    /**
     * The file and expander in use are kept in fields so a cancel arriving on the main thread can
     * reach work already running on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the shared leading part of the action and broadcast strings; the EXTRA_ keys use a
     * different prefix.
     */
    public static String getPrefix() {
        return "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager.";
    }

    /**
     * Passes a maximum age of 0, so loadPlaylist reads the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591650682_fd139c83c9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1591650682_fd139c83c9_PlaylistManager() {
        super("Audioplayer_1591650682_fd139c83c9_PlaylistManager");
    }

    // called when the service is started (even when it is already started)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel sets the flags here without waiting for the worker; super still queues the
        // intent, and onHandleIntent then ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // ask loader to cancel loading or saving
                loader.state = Playlist.PlaylistFile.State.CANCELLING;
            }
            if (expander != null) {
                // ask expander to cancel expanding
                expander.cancel();
            }
            // stopSelf without a start id stops the service even with intents still queued, and
            // onDestroy then runs its own cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if loading or saving, cancel loading or saving
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLING;
        }
        if ((expander != null) && (expander.isLoading() || expander.isCancelling())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * running instance; before any status is written they see UNKNOWN.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager",
                MODE_PRIVATE);
        // If the key is missing, UNKNOWN is returned; valueOf throws IllegalArgumentException for
        // a stored string that names no PlaylistStatus constant.
        if ((prefs != null) && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so status queries see the
                // load even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                // A null or empty filename ends the request with ERROR_LOADING; sendError adds the
                // filename extra only when it is not null.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                // Cancellation is checked only after loadPlaylist returns, so a playlist read in
                // that time is dropped and CANCELLED_LOADING is reported instead.
                if (cancelled
                        || ((loader != null) && loader.isCancelling())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // announce the loaded playlist
                        final Intent intent2 = new Intent();
                        intent2.setAction(Audioplayer_1591650682_fd139c83c9_PlaylistManager.PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    final Intent intent2 = new Intent();
                    intent2.setAction(Audioplayer_1591650682_fd139c83c9_PlaylistManager.PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist itself reports ERROR_SAVING
                // when the playlist or filename is missing.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four ids default to 0 when absent, and Resources.getStringArray throws
                    // NotFoundException for an id it cannot resolve, so callers need to supply all
                    // four.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it. Example: a null filename with
                    // SAVE_AFTER_EXPANDING true gives EXPANDED, then ERROR_SAVING.
                    final boolean savePlaylist = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false));

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion started skips all resource work and
                    // reports CANCELLED_EXPANDING with the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander goes into the field before expand runs, so
                            // onStartCommand can cancel it partway through.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // The constructor takes only id and title, so the remaining
                                // metadata is copied from the source playlist here.
                                expander.description = playlist.description;
                                expander.info = playlist.info;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a cancelled expansion is
                    // reported as cancelled even if it returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // announce the expanded playlist
                            final Intent intent2 = new Intent();
                            intent2.setAction(Audioplayer_1591650682_fd139c83c9_PlaylistManager.PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }

                        // The save runs after the expansion is announced, so status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING, and PLAYLIST_EXPANDED goes
                        // out before the save result.
                        if (savePlaylist) {
                            // save playlist
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file opens, is not cancelled and is fresh enough. Example: with
     * maxAgeMillis 86400000, a file stamped 2 hours ago has an age of 7200000, so it is read and
     * set FRESH; at 25 hours it is STALE. A future timestamp gives a negative age and is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is captured before open, so the age is measured from when the request
                // started, not from after the file was opened.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was flagged during open, the status stays LOADING and null is
                // returned; onHandleIntent then reports the cancel.
                if (!loader.isCancelling() && !loader.isCancelled()) {
                    final long playlistAge = currentTimeMillis
                            - loader.timestamp;
                    if ((maxAgeMillis <= 0)
                            || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
                        // load playlist from file
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING without touching any
        // file.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means a later cancel or onDestroy acts on the save rather than
            // on an earlier load.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1591650682_fd139c83c9_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancel, a missing file and a read or write failure
        // apart.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1591650682_fd139c83c9_PlaylistManager.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field and the preferences are updated together, so the instance and the static helpers
     * agree.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    /**
     * The preferences name here must match the one in getStatus; commit writes synchronously, so a
     * getStatus call made right afterwards sees the new value.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(
                "com.example.mkiapp.music.Audioplayer_1591650682_fd139c83c9.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
}
