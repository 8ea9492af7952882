/*
 * Handles playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a
 * time on the worker thread in onHandleIntent, while a CANCEL intent is acted on in onStartCommand
 * on the main thread as it arrives. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static status queries work from any context without a service
 * instance. Results go out as local broadcasts, and loads and expansions are also passed to
 * AudioService. A loaded or expanded playlist is kept in a static field that EXPAND uses as input
 * and SAVE writes out, so both need an earlier successful LOAD or a setCurrentPlaylist call.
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

public class Audioplayer_1591649690_b9d1385a34_PlaylistManager extends IntentService
{
    /**
     * Last status set by this instance, read by broadcastError, the PLAYLIST_NOT_LOADED broadcast
     * and onDestroy; volatile so onDestroy on the main thread sees writes made on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared with the static accessors and outlives any one service instance for
     * as long as the process lives.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written by a CANCEL intent on the main thread and read by the worker thread in
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so onStartCommand and onDestroy can mark the running load, save or expansion
     * cancelled from the main thread; savePlaylist reuses the loader field.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Every broadcast goes through this in-process manager, so broadcasts stay inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1591649690_b9d1385a34_PlaylistManager() {
        super("Audioplayer_1591649690_b9d1385a34_PlaylistManager");
    }

    /**
     * The max age of 0 switches off the staleness check in loadPlaylist, so any existing file is
     * read; a LOAD intent without this extra gets the one-day default from onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context packageContext, final String playlistFilename)
    {
        final Intent intent = new Intent(
            "com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager.action.LOAD", null,
            packageContext, Audioplayer_1591649690_b9d1385a34_PlaylistManager.class);

        intent.putExtra("com.jalranex.mkiapp.music.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.jalranex.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed, cancelled or fails with an
     * IOException. A failed open sets ERROR_LOADING; the cancelled case sets no status, so the
     * status the caller set stays in place.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before open so a CANCEL arriving during the read can set its state.
        loader = new Playlist.PlaylistFile();

        if (loader != null)
        {
            try
            {
                // Sampled before open, so the age is measured against the moment loading began.
                final long currentTime = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms back give an age
                    // above the limit, so the file is STALE; with maxAgeMillis 0 the check is
                    // skipped whatever the age.
                    long ageMillis = currentTime - loader.timestamp;

                    // A file dated in the future or older than the allowed age is stale
                    boolean staleFile = (maxAgeMillis > 0)
                        && ((ageMillis < 0) || (ageMillis > maxAgeMillis));

                    if (staleFile)
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {

                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is its subclass; reversed, the second catch would be unreachable and would not
                // compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
            "com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager", Context.MODE_PRIVATE);

        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
        {
            playlistStatus = PlaylistStatus
                .valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix; the extra keys use
     * a different one.
     */
    public static String getActionPrefix()
    {
        return "com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that EXPAND and SAVE use; the service calls it after
     * each successful load or expansion.
     */
    static void setCurrentPlaylist(final Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
     * and an ERROR broadcast; only a successful write returns early with SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist p, final String playlistFilename)
    {
        if ((p != null) && (playlistFilename != null) && (!"".equals(playlistFilename)))
        {
            // Set here as well as in the SAVE branch, so a save that follows an expansion also
            // shows as SAVING, which keeps onDestroy from cancelling the loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(p);

            if (loader != null)
            {
                try
                {
                    loader.write(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // broadcastError reads the status field, so the status must be set first for the ERROR
        // broadcast to carry ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Persisting each change is what lets readStatus and the static queries see it from other
     * contexts.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalranex.mkiapp.music.PlaylistManager.extra.FILENAME",
            filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(final String key, final PlaylistStatus status)
    {
        // Every setStatus call comes from onHandleIntent, so this blocking commit runs on the
        // worker thread and has finished before the next step.
        final SharedPreferences sharedPreferences = getSharedPreferences(
            "com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist ID extras are added only when non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(final String sourceFile, final String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction(
                "com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.jalranex.mkiapp.music.PlaylistManager.extra.STATUS",
            status.name());

        if (sourceFile != null)
        {
            broadcastIntent.putExtra("com.jalranex.mkiapp.music.PlaylistManager.extra.FILENAME",
                sourceFile);
        }

        if (playlistId != null)
        {
            broadcastIntent
                .putExtra("com.jalranex.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it answers even when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast method dereferences this, and onCreate runs before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a load that is running or pending is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && ((loader.isRunning()) || (loader.isPending())))
            {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, including during a save that follows an
        // expansion.
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // briefly true even for an intent that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                    .getStringExtra("com.jalranex.mkiapp.music.PlaylistManager.extra.FILENAME");

                // Default when the extra is absent: 1000 * 60 * 60 * 24 = 86400000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(
                    "com.jalranex.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a CANCEL overrides even a
                    // successfully read playlist: it gets CANCELLED_LOADING and is not made
                    // current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(
                                    "com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist already see it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                "com.jalranex.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                "com.jalranex.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                            .setAction(
                                "com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // STATUS here is whatever loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(
                            "com.jalranex.mkiapp.music.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra(
                            "com.jalranex.mkiapp.music.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                if (currentPlaylist != null)
                {
                    // The caller must supply all four resource IDs; a missing extra reads as 0,
                    // which is no valid resource ID for getStringArray.
                    final int titlesResId = intent.getIntExtra(
                        "com.jalranex.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                        "com.jalranex.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                        "com.jalranex.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final int filesResId = intent.getIntExtra(
                        "com.jalranex.mkiapp.music.PlaylistManager.extra.FILES_RES_ID", 0);

                    final String playlistFilename = intent.getStringExtra("com.jalranex.mkiapp.music.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so saving then depends on the
                    // boolean extra alone, and savePlaylist rejects the null name with
                    // ERROR_SAVING.
                    final boolean savePlaylist = (!"".equals(playlistFilename)) && (intent
                        .getBooleanExtra("com.jalranex.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));

                    // A CANCEL that arrived earlier aborts here before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources r = getResources();

                        if (r != null)
                        {
                            // Stored in the field before addTracks and build run, so a CANCEL
                            // arriving meanwhile can reach it; the metadata lines below carry the
                            // current playlist's details into the expanded one.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null)
                            {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                expander.artwork = currentPlaylist.artwork;
                                expander.copyright = currentPlaylist.copyright;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel during addTracks or build discards even
                    // a finished result.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist first, then it is made current and
                        // broadcast, then the optional save moves the status on to SAVING and
                        // SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(
                                    "com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra(
                                "com.jalranex.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (savePlaylist)
                        {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                    .getStringExtra("com.jalranex.mkiapp.music.PlaylistManager.extra.FILENAME");
                // Writes whatever playlist LOAD, EXPAND or setCurrentPlaylist last left in the
                // static field.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the worker, so a CANCEL can flag a
     * load or expansion while it runs; the CANCEL intent is still passed on and matches no branch
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.jalranex.mkiapp.music.Audioplayer_1591649690_b9d1385a34.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Requests the service's stop, after which onDestroy applies its own cancel
                // checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
