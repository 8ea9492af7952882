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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. Status is also kept in shared preferences, so other
 * components can poll it through the static getters.
 */
public class Audioplayer_1591649130_9479f8c890_PlaylistManager extends IntentService
{
    /**
     * These fields are volatile because onStartCommand and onDestroy set or mark them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * This is static, so it outlives each service instance and is shared with the static
     * accessors. A successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1591649130_9479f8c890_PlaylistManager() {
        super("Audioplayer_1591649130_9479f8c890_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent loadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.LOAD", null, context, Audioplayer_1591649130_9479f8c890_PlaylistManager.class);
        intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", s);
        // Zero turns off the age check in load, so a file of any age is accepted.
        intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Example: with
     * a max age of 86,400,000 and a file modified 3,600,000 ms ago, n2 is 3,600,000 and the file
     * is accepted.
     */
    private Playlist load(final String s, final long n) {
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.open(this, s);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    final long n2 = currentTimeMillis - this.playlistFile.lastModified;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (n > 0L && (n2 < 0L || n2 > n)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.playlistFile.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent makes this playlist current and
                    // broadcasts PLAYLIST_LOADED.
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
     * The stored name must match a PlaylistStatus constant, or valueOf throws
     * IllegalArgumentException. Missing preferences or a missing key give UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", unknown.name()));
        }
        return unknown;
    }

    /**
     * Every action and broadcast action string here starts with this prefix. The extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return "com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1591649130_9479f8c890_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty name ends as ERROR_SAVING with an error broadcast.
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the name.
     */
    private void save(final Playlist playlist, final String s) {
        boolean b = false;
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.write(this, s);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(s);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    b = true;
                }
            }
        }
        else {
            b = true;
        }
        if (b) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(s, null);
        }
    }

    /**
     * Status lives in the field, for broadcasts from this instance, and in shared preferences,
     * where the static getters read it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    private void broadcastSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", s);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String s, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(s, playlistStatus.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries this.status, so callers set the failure status first. A null filename
     * or playlist id is left out of the extras.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted status, so a LOADING, EXPANDING or SAVING value stays until the
     * next setStatus, even after the service is gone.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the file is not marked cancelled here. Only the expander is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to 86,400,000 ms (24 hours). loadIntent sends 0, which
                // turns the age check in load off.
                final long longExtra = intent.getLongExtra("com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra != null && !"".equals(stringExtra)) {
                    final Playlist load = this.load(stringExtra, longExtra);
                    // A cancel mark from onStartCommand or onDestroy wins over a loaded result.
                    // The playlist is then dropped, not made current.
                    if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (load != null) {
                            if (load != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory("android.intent.category.DEFAULT");
                                Audioplayer_1591649130_9479f8c890_PlaylistManager.currentPlaylist = load;
                                intent2.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", stringExtra);
                                intent2.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", load.id);
                                this.broadcastManager.sendBroadcast(intent2);
                            }
                            return;
                        }
                        // The status, such as STALE or NOT_FOUND set by load, tells receivers why
                        // no playlist arrived.
                        final Intent intent3 = new Intent();
                        intent3.setAction("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        intent3.putExtra("com.example.mkiapp.music.PlaylistManager.extra.STATUS", this.status.name());
                        intent3.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", stringExtra);
                        this.broadcastManager.sendBroadcast(intent3);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                // A null or empty filename is an error before any file is opened.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, null);
                return;
            }
            if ("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                boolean b = false;
                final Playlist currentPlaylist2 = Audioplayer_1591649130_9479f8c890_PlaylistManager.currentPlaylist;
                if (currentPlaylist2 != null) {
                    final String playlistId = currentPlaylist2.id;
                    // All four ids default to 0, and each must name a string-array resource, or
                    // getStringArray throws Resources.NotFoundException.
                    final int intExtra = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int intExtra2 = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int intExtra3 = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int intExtra4 = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME");
                    // A null name still reads the flag. If the flag is set, save then reports
                    // ERROR_SAVING.
                    if (!"".equals(stringExtra2)) {
                        b = intent.getBooleanExtra("com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist playlist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist2.id);
                        return;
                    }
                    else if (currentPlaylist2 != null) {
                        final Resources resources = this.getResources();
                        playlist = null;
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist2.id, currentPlaylist2.name);
                            playlist = null;
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(intExtra);
                                final String[] titles = resources.getStringArray(intExtra2);
                                final String[] descriptions = resources.getStringArray(intExtra3);
                                final String[] trackTypes = resources.getStringArray(intExtra4);
                                final Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.author = currentPlaylist2.author;
                                expander.genre = currentPlaylist2.genre;
                                expander.description = currentPlaylist2.description;
                                expander.cover = currentPlaylist2.cover;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancel wins even when a playlist was built, so nothing becomes
                    // current and nothing is saved.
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
                            intent4.addCategory("android.intent.category.DEFAULT");
                            Audioplayer_1591649130_9479f8c890_PlaylistManager.currentPlaylist = playlist;
                            intent4.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        // Saving runs only after the PLAYLIST_EXPANDED broadcast, and it saves the
                        // expanded playlist.
                        if (b) {
                            this.save(playlist, stringExtra2);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                return;
            }
            if ("com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.SAVE".equals(action)) {
                // This saves whatever playlist is current. With none, save reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.save(Audioplayer_1591649130_9479f8c890_PlaylistManager.currentPlaylist, intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent takes queued intents one
     * at a time and would reach it only after the running work ends.
     */
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        if (intent != null && "com.example.mkiapp.music.Audioplayer_1591649130_9479f8c890.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This flag is never reset on this instance, so any LOAD or EXPAND handled afterwards
            // ends as CANCELLED_LOADING or CANCELLED_EXPANDING.
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
