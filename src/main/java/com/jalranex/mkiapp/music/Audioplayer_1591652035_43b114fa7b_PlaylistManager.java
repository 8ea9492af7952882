/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a status in shared preferences,
 * which other components can read through readStatus and the helpers below. Loading reads a file
 * through Playlist.PlaylistFile and rejects it when it is older than a maximum age. Expanding
 * builds a new playlist from the static current playlist plus track arrays taken from resources,
 * and saving writes the current playlist. Expand and save therefore need a playlist made current
 * first, which sendPlaylistLoaded and sendPlaylistExpanded do. Cancel intents are handled on the
 * main thread in onStartCommand, which sets flags that the worker checks after its long steps.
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

public class Audioplayer_1591652035_43b114fa7b_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service and outlives any one of them while
	 * the process lives.
	 */
	private static Playlist	currentPlaylist;
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Written on the main thread and read on the worker thread, hence volatile. It is only ever
	 * set to true, so it stays true until this instance is destroyed.
	 */
	private volatile boolean		cancelled;
	/**
	 * Holds the file being read or written so that cancel and onDestroy can reach the work in
	 * progress.
	 */
	private volatile Playlist.PlaylistFile		playlistFile;
	private volatile Playlist.PlaylistExpander	playlistBuilder;
	/**
	 * In-memory copy of the last value passed to setStatus; the error and not-loaded broadcasts
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String prefs_name = "com.example.mkiapp.music.Audioplayer_1591652035_43b114fa7b.PlaylistManager";

	private static final String prefs_status_attr = "STATUS";

	public static final String prefix = "com.example.mkiapp.music.Audioplayer_1591652035_43b114fa7b.PlaylistManager.";

	public static final String action_load = "com.example.mkiapp.music.Audioplayer_1591652035_43b114fa7b.PlaylistManager.action.LOAD";
	public static final String action_expand = "com.example.mkiapp.music.Audioplayer_1591652035_43b114fa7b.PlaylistManager.action.EXPAND";
	public static final String action_save = "com.example.mkiapp.music.Audioplayer_1591652035_43b114fa7b.PlaylistManager.action.SAVE";
	public static final String action_cancel = "com.example.mkiapp.music.Audioplayer_1591652035_43b114fa7b.PlaylistManager.action.CANCEL";

	public static final String extra_filename = "com.example.mkiapp.music.PlaylistManager.extra.FILENAME";
	public static final String extra_files_res_id = "com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
	public static final String extra_titles_res_id = "com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";
	public static final String extra_descriptions_res_id = "com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String extra_track_types_res_id = "com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String extra_max_age_millisecs = "com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String extra_save_after_expanding = "com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String extra_playlist_id = "com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
	public static final String extra_status = "com.example.mkiapp.music.PlaylistManager.extra.STATUS";

	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	public static final String broadcast_loaded = "com.example.mkiapp.music.Audioplayer_1591652035_43b114fa7b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String broadcast_not_loaded = "com.example.mkiapp.music.Audioplayer_1591652035_43b114fa7b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String broadcast_expanded = "com.example.mkiapp.music.Audioplayer_1591652035_43b114fa7b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String broadcast_saved = "com.example.mkiapp.music.Audioplayer_1591652035_43b114fa7b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String broadcast_error = "com.example.mkiapp.music.Audioplayer_1591652035_43b114fa7b.PlaylistManager.broadcast.ERROR";

	public Audioplayer_1591652035_43b114fa7b_PlaylistManager() {
		super("Audioplayer_1591652035_43b114fa7b_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every send method can rely on
		// broadcastManager being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier request.
		if (intent != null) {
			String action = intent.getAction();
			if (action_cancel.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf without a start id stops the service even if other intents are queued.
				// The cancel intent is still passed to super and queued, where onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A file being written during SAVING is left alone so that the save can finish. Otherwise
		// an unfinished parse or load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if  (playlistFile.isParsing() || playlistFile.isLoading()) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if  (playlistBuilder.isDownloading() || playlistBuilder.isFetchingMetadata()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (action_load.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(extra_filename);
				// The default of 86400000 ms is one day. createLoadIntent passes 0, which turns
				// the age check in loadPlaylist off.
				final long maxAgeMillisecs = intent.getLongExtra(extra_max_age_millisecs, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				} else {
					Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after the load and overrides the status loadPlaylist
					// set. A playlist that was read is then dropped and never made current.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					} else if (p != null) {
						sendPlaylistLoaded(fileName, p);
					} else {
						// The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING when the file was invalid.
						sendPlaylistNotLoaded(fileName);
					}
				}
			} else if (action_expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				} else {
					Playlist p = null;
					String playlistId = oldPlaylist.id;
					// All four ids must name string arrays, because getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					int filesResId = intent.getIntExtra(extra_files_res_id, 0);
					int titlesResId = intent.getIntExtra(extra_titles_res_id, 0);
					int descriptionsResId = intent.getIntExtra(extra_descriptions_res_id, 0);
					int trackTypesResId = intent.getIntExtra(extra_track_types_res_id, 0);
					final String fileName = intent.getStringExtra(extra_filename);
					// A null file name passes this test, so with the flag set savePlaylist is
					// still called. It rejects null and broadcasts ERROR_SAVING.
					final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(extra_save_after_expanding, false);

					// a cancelled request ends here, before the result checks below
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					} else {
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The new expander keeps the old id and name, and the lines below
								// copy the remaining settings of the old playlist.
								playlistBuilder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (playlistBuilder != null) {
									String[] filePaths = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistBuilder.returnUrl = oldPlaylist.returnUrl;
									playlistBuilder.languageTag = oldPlaylist.languageTag;
									playlistBuilder.countryTag = oldPlaylist.countryTag;
									playlistBuilder.currencySymbol = oldPlaylist.currencySymbol;

									// The four arrays are passed side by side and describe the
									// tracks to add.
									p = playlistBuilder.addTracks(filePaths, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The expander can be cancelled during the build from onStartCommand or from
					// onDestroy.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else {
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist before sendPlaylistExpanded
							// makes it current.
							AudioService.onPlaylistExpanded(p);

							sendPlaylistExpanded(p);

							if (saveAfter) {
								// Saving runs after the expanded broadcast, so the status moves
								// from EXPANDED through SAVING to SAVED or ERROR_SAVING.
								savePlaylist(p, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}
					}
				}
			} else if (action_save.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(extra_filename);
				// When no playlist is current, savePlaylist receives null and reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (action_cancel.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		// The persisted copy lets other components, through readStatus, see progress without
		// binding to the service.
		saveStatus(prefs_status_attr, s);
	}

	private void saveStatus(String attr, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(prefs_name, 0);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(attr, s.name());
				// commit writes synchronously, so the new status is stored by the time setStatus
				// returns.
				e.commit();
			}
		}
	}

	private void sendPlaylistLoaded(String fileName, Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(broadcast_loaded);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before the broadcast, so a receiver calling
			// getCurrentPlaylist sees the new one.
			setCurrentPlaylist(p);
			intent.putExtra(extra_filename, fileName);
			intent.putExtra(extra_playlist_id, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(broadcast_not_loaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra_status, status.name());
		intent.putExtra(extra_filename, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistExpanded(Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(broadcast_expanded);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(p);
			intent.putExtra(extra_playlist_id, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(broadcast_saved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra_filename, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(broadcast_error);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this status name; the file name and playlist id are
		// added only when non-null.
		intent.putExtra(extra_status, status.name());
		if (fileName != null) {
			intent.putExtra(extra_filename, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(extra_playlist_id, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				final long currentTime = System.currentTimeMillis();

				playlistFile.open(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.isInvalid()) {
					// t is the age of the file. A negative t means the timestamp lies in the
					// future, which also counts as stale. For example, with a one-day limit and a
					// file stamped 25 hours ago, t = 90000000 > 86400000, so the status becomes
					// STALE and nothing is read.
					long t = currentTime - playlistFile.timestamp;

					if (maxAgeMillisecs > 0 && (t < 0l || t > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the loaded playlist before the loaded broadcast is
						// sent.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty file name skips the write and falls through to the
		// error path at the end.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistFile lets onDestroy see this writer, and the SAVING status keeps
			// onDestroy from cancelling it.
			playlistFile = new Playlist.PlaylistFile(p);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				sendPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error reporting below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	public static String getPrefix() {
		return prefix;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Values written by saveStatus are enum names,
	 * so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(prefs_name, 0);
		if (prefs != null && prefs.contains(prefs_status_attr)) {
			result = PlaylistStatus.valueOf(prefs.getString(prefs_status_attr, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These helpers read the persisted status, so they work from any ContextWrapper, whether or
	 * not the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING ||s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(action_load, null, context, Audioplayer_1591652035_43b114fa7b_PlaylistManager.class);
		intent.putExtra(extra_filename, fileName);
		// A max age of 0 disables the staleness check, so the file is read whatever its timestamp.
		intent.putExtra(extra_max_age_millisecs, 0l);
		return intent;
	}
}
