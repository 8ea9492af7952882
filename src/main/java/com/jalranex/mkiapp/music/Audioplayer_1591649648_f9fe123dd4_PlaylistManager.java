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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591649648_f9fe123dd4_PlaylistManager extends IntentService
{

	/**
	 * Requests run one at a time on the IntentService worker thread. Only CANCEL is also acted on
	 * in onStartCommand, which runs on the main thread.
	 */
	private static final String ACTION_BASE = "com.exampledev.mkiapp.music.Audioplayer_1591649648_f9fe123dd4.PlaylistManager.action.";
	// The playlist-loading service sends broadcasts with following prefix + action
	private static final String BROADCAST_BASE = "com.exampledev.mkiapp.music.Audioplayer_1591649648_f9fe123dd4.PlaylistManager.broadcast.";
	
	/** Intent action to load the playlist in a filename specified by the FILENAME extra */
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
		
	/** Intent action to cancel an in-progress save, load or expansion of a playlist */
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	/** Intent action to expand the current playlist */
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
			
	/** 
	 * Intent action to save the current playlist to a filename specified by the FILENAME extra
	 */
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	
	private static final String EXTRA_BASE = "com.exampledev.mkiapp.music.PlaylistManager.extra.";
	
	/** The name of the file used to save/load a playlist */
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	
	/**	Maximum age in milliseconds of the file being loaded (only for ACTION_LOAD) */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	
	/** The id of the playlist a broadcast refers to */
	private static final String EXTRA_PLAYLISTID = EXTRA_BASE + "PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	/**
	 * These go through LocalBroadcastManager, so only receivers registered in this app's process
	 * get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCAST_BASE + "ERROR";
	
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
		
	/**
	 * The status is kept in shared preferences so the static readers, such as
	 * isLoadingOrExpanding, can see it without a service instance.
	 */
	private static final String SHARED_PREFS_FILE = "com.exampledev.mkiapp.music.Audioplayer_1591649648_f9fe123dd4.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because the main thread reads these in onStartCommand and onDestroy to cancel work
	 * the worker thread started.
	 */
	private volatile Playlist.PlaylistFile _playlistFile;
	private volatile Playlist.PlaylistExpander _playlistBuilder;
	
	/**
	 * Static, so it outlives a service instance. SAVE and EXPAND act on whatever it holds, and
	 * null makes both fail.
	 */
	private static Playlist _currentPlaylist;
	
	/**
	 * Set on the main thread by CANCEL and never cleared in this class, so it stays set for the
	 * rest of this service instance.
	 */
	private volatile boolean _cancelled;
	
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	// The broadcast manager to send broadcasts to
	private LocalBroadcastManager _broadcastManager;
	
	public Audioplayer_1591649648_f9fe123dd4_PlaylistManager() 
	{
		super("Audioplayer_1591649648_f9fe123dd4_PlaylistManager");		
	}

	public static String getActionPrefix()
	{
		return "com.exampledev.mkiapp.music.Audioplayer_1591649648_f9fe123dd4.PlaylistManager.";
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper applicationContext) 
	{
		PlaylistStatus status = readStatus(applicationContext);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper applicationContext)
	{
		PlaylistStatus status = readStatus(applicationContext);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper applicationContext)
	{
		PlaylistStatus status = readStatus(applicationContext);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper applicationContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = applicationContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it is.
	 */
	static Intent createLoadIntent(Context applicationContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, applicationContext, Audioplayer_1591649648_f9fe123dd4_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
		
	static Playlist getCurrentPlaylist()
	{
		return _currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		_currentPlaylist = playlist;
	}
	
	/**
	 * Returns null when the file is cancelled, stale, missing or unreadable. The status set here
	 * tells which of these happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		_playlistFile = new Playlist.PlaylistFile();
		
		if (_playlistFile == null) return null;
	
		Playlist playlist = null;
		
		try
		{
			// The time is taken before open, so time spent opening does not count toward the age.
			long now = System.currentTimeMillis();
						
			_playlistFile.open(this, filename);
			
			if (_playlistFile.isCancelled() || _playlistFile.isCancelling())
				return null;
			
			long ageMillisecs = now - _playlistFile.timestamp;
			
			// Example: a max age of 86400000 and a file stamped 90000000 ms ago gives STALE. A
			// negative age is also STALE unless the max age is 0 or less.
			if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
			{
				playlist = _playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Notify the audio playback service that a new playlist has been loaded
				AudioService.onPlaylistLoaded(playlist);
			}
			else
				setStatus(PlaylistStatus.STALE);
		} 
		catch (FileNotFoundException e)
		{	
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;	
	}
	
	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast
	 * without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		_playlistFile = new Playlist.PlaylistFile(playlist);
		
		if (_playlistFile == null) return;
		
		try
		{
			_playlistFile.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			// Send broadcast indicating that the playlist has been saved
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preference change together. commit() returns only after writing, so
	 * readStatus sees the new value right away.
	 */
	private void setStatus(PlaylistStatus status)
	{
		_status = status;
		
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	/**
	 * Send a broadcast after a playlist has been saved successfully
	 * @param filename The name of the file in which the playlist has been saved
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		_broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		
		if (prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		
		if (editor == null) return;
		
		editor.putString(key, status.name());
		
		editor.commit();		
	}

	/**
	 * Sends the current _status, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, _status.name());
		
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLISTID, playlistId);
		
		_broadcastManager.sendBroadcast(broadcast);		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Handled here and not in onHandleIntent because IntentService queues intents. A
			// CANCEL reaching the worker would run only after the job it should stop.
			if (ACTION_CANCEL.equals(action))
			{
				_cancelled = true;

				// Interrupt any playlist loading or expanding operation in progress

				if (_playlistFile != null)
					_playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				
				if (_playlistBuilder != null)
					_playlistBuilder.cancel();
						
				// This leads to onDestroy, which also cancels an expander that is still running or
				// pending.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{		
		// A save in progress is left to finish. Only a running or pending load is cancelled when
		// the service is destroyed.
		if (_status != PlaylistStatus.SAVING && _playlistFile != null && (_playlistFile.isRunning() || _playlistFile.isPending()))
			_playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		
		if (_playlistBuilder != null && (_playlistBuilder.isRunning() || _playlistBuilder.isPending()))
			_playlistBuilder.cancel();		

		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * It checks if it should handle the given intent: LOAD, CANCEL, SAVE or EXPAND 
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// Without the max-age extra, the limit is 86400000 ms (24 × 60 × 60 × 1000, one
				// day). createLoadIntent passes 0 instead.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked after loading, so a playlist read despite a CANCEL is
				// still reported as CANCELLED_LOADING.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Do not report a loaded playlist if the operation has been cancelled
				if (_cancelled || 
					(_playlistFile != null && _playlistFile.isCancelled()) || 
					(_playlistBuilder != null && _playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// If a playlist could be loaded, broadcast an intent, otherwise send
				// a different intent to indicate that the load operation failed
				if (playlist != null)
				{	
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Keep track of the current playlist here too
						_currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLISTID, playlist.id);
						
						_broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Send a broadcast to indicate that the playlist could not be loaded
					// (e.g. file not found, stale file, loading error)
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set by loadPlaylist tells receivers why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					_broadcastManager.sendBroadcast(broadcastIntent);
					
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves the static current playlist, not anything carried in the intent.
				// savePlaylist rejects a null or empty filename.
				savePlaylist(_currentPlaylist, filename); 
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = _currentPlaylist;
								
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;					
				}
				
				String playlistId = playlist.id;
				
				// Each resource id defaults to 0. getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so all four extras
				// must be sent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a non-empty filename. A null filename with the
				// flag set still attempts the save, which ends in ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				if (_cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resourceLoader = getResources();
					
					if (resourceLoader != null)
					{						
						_playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if (_playlistBuilder != null)
						{
							String[] audioFiles = resourceLoader.getStringArray(filesResId);
							String[] audioTitles = resourceLoader.getStringArray(titlesResId);
							String[] audioDescriptions = resourceLoader.getStringArray(descriptionsResId);
							String[] audioTrackTypes = resourceLoader.getStringArray(trackTypesResId);
							
							/*
							 * Fill-in the builder with data from the original playlist.
							 * Track data arrays (audio filenames, titles, etc) are taken from resources.
							 */
							_playlistBuilder.description = playlist.description;							
							_playlistBuilder.author = playlist.author;
							_playlistBuilder.category = playlist.category;
							_playlistBuilder.coverImage = playlist.coverImage;
							
							expandedPlaylist = _playlistBuilder.withTracks(audioFiles, audioTitles, 
									audioDescriptions, audioTrackTypes)
									.build();
						}
						
					}
				}
				
				// Do not report an expanded playlist if the operation has been cancelled
				if (_playlistBuilder != null && _playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notify the playback service about the expanded playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != 	null)
					{
						// _currentPlaylist is replaced before the broadcast, so a receiver calling
						// getCurrentPlaylist gets the expanded playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Keep track of the current playlist here too
						_currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLISTID, expandedPlaylist.id);
						
						// Any save below runs after this broadcast, and its SAVED or ERROR_SAVING
						// status replaces EXPANDED.
						_broadcastManager.sendBroadcast(broadcastIntent);
						
						// If requested, save the expanded playlist to a file
						if (savePlaylist)
							savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

}
