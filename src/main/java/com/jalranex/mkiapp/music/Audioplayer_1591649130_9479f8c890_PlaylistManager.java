/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * keeps the result in a static current playlist that other classes in the package can read. Each
 * request sets a status, held both in a field and in shared preferences under "STATUS", so other
 * components can poll it through getStatus and the isXxx helpers. Each outcome is announced as a
 * LocalBroadcastManager broadcast carrying filename, playlist id or status extras. A CANCEL intent
 * is handled in onStartCommand on the main thread, so it can flag the running file or expander
 * while the worker thread is still busy. EXPAND builds a new playlist from four string-array
 * resources and can save it afterwards.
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

public class Audioplayer_1591649130_9479f8c890_PlaylistManager extends IntentService
{
    /**
     * The file read or written by the current request. It is volatile because onStartCommand and
     * onDestroy mark it cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Expander from the latest EXPAND request; it is cancelled from the main thread in the same
     * way as playlistFile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and reset nowhere in this class, so later LOAD and EXPAND
     * requests on this instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status: broadcastError copies it into the STATUS extra, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each request and each service instance; LOAD and EXPAND replace it,
     * and SAVE writes it to a file.
     */
    private static Playlist currentPlaylist;

    /**
     * The name is used for the worker thread; UNKNOWN is held only in memory until the first
     * setStatus writes a status to preferences.
     */
    public Audioplayer_1591649130_9479f8c890_PlaylistManager() {
        super("Audioplayer_1591649130_9479f8c890_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in load, which only tests positive ages; a LOAD
     * intent without this extra gets the one-day default of 86,400,000 ms instead.
     */
    static Intent loadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.LOAD", null, context, Audioplayer_1591649130_9479f8c890_PlaylistManager.class);
        intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Example: with
     * a max age of 86,400,000 and a file modified 3,600,000 ms ago, the age is 3,600,000 and the
     * file is accepted.
     */
    private Playlist load(final String filename, final long maxAgeMillisecs) {
        // A new PlaylistFile is made for each call, so a cancel from onStartCommand reaches the
        // read that is in progress.
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request and not from the end of the read.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.open(this, filename);
                // A cancelled file leaves playlist null and status LOADING; onHandleIntent then
                // sees the cancel and reports CANCELLED_LOADING.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    final long age = currentTimeMillis - this.playlistFile.lastModified;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.playlistFile.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it as
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.playlistFile.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Reads the status that putStatus wrote to the same preferences file, so any component with a
     * ContextWrapper can poll it, even after the service has stopped. The stored string must be a
     * PlaylistStatus constant name, which putStatus guarantees.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", unknown.name()));
        }
        return unknown;
    }

    /**
     * Returns the prefix shared by the action and broadcast strings used in this class.
     */
    public static String getActionPrefix() {
        return "com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1591649130_9479f8c890_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast; a
     * successful write gives SAVED and a PLAYLIST_SAVED broadcast. SAVING is set here as well, so
     * a save that follows EXPAND also shows SAVING while it writes.
     */
    private void save(final Playlist playlist, final String filename) {
        boolean failed = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    failed = true;
                }
            }
        }
        else {
            failed = true;
        }
        // failed is true only after a rejected argument or a write error, because success returns
        // early.
        if (failed) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field and the preferences are updated together; commit writes synchronously on the
     * calling thread, so getStatus reflects the change once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes under the same preferences file name that getStatus reads.
     */
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra copies the status field, so callers call setStatus before this. The
     * filename and playlist-id extras are left out when they are null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last status written and not the
     * current life of the service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcast manager must exist before any handler sends a broadcast; onCreate runs before
     * onStartCommand and onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A read in progress is marked cancelled, but a save is left to finish so the file is not cut
     * short. A running or pending expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents arrived.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename check, so an empty filename goes from
                // LOADING to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; loadIntent sets 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra("com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.load(filename, maxAgeMillisecs);
                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even when a playlist was read.
                    if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1591649130_9479f8c890_PlaylistManager.currentPlaylist = playlist;
                                intent2.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
                                intent2.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(intent2);
                            }
                            return;
                        }
                        // Reached when nothing was cancelled but no playlist came back; the STATUS
                        // extra carries what load set, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent intent3 = new Intent();
                        intent3.setAction("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory(Intent.CATEGORY_DEFAULT);
                        intent3.putExtra("com.example.mkiapp.music.PlaylistManager.extra.STATUS", this.status.name());
                        intent3.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(intent3);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // Needs a current playlist. It builds a new one from four string arrays named by
            // resource-id extras and copies the id, name, author, genre, description and cover
            // from the current playlist.
            if ("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                final Playlist current = Audioplayer_1591649130_9479f8c890_PlaylistManager.currentPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    final int filesResId = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test; save then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist playlist = null;
                    // A cancel that arrived before the build reports CANCELLED_EXPANDING with the
                    // current playlist id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        final Resources resources = this.getResources();
                        playlist = null;
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                            playlist = null;
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.author = current.author;
                                expander.genre = current.genre;
                                expander.description = current.description;
                                expander.cover = current.cover;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build takes precedence over any playlist the build
                    // returned.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent intent4 = new Intent();
                            intent4.setAction("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1591649130_9479f8c890_PlaylistManager.currentPlaylist = playlist;
                            intent4.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners see EXPANDED
                        // before SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.save(playlist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                return;
            }
            if ("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever LOAD or EXPAND last stored; a null current playlist ends in
                // ERROR_SAVING.
                this.save(Audioplayer_1591649130_9479f8c890_PlaylistManager.currentPlaylist, intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Runs on the main thread for every start intent before it is queued, so CANCEL can flag work
     * that is already running; the worker thread would only see it after the current request ends.
     * The CANCEL intent is still passed to super and queued, and onHandleIntent takes no action on
     * it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
