/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app as a local broadcast. onHandleIntent picks the work from the
 * intent action. Loading reads a file through PlaylistLoader and keeps the result in the static
 * currentPlaylist. Expanding rebuilds that playlist from four string-array resources through
 * PlaylistExpander, and saving writes currentPlaylist to a file. Every status change goes through
 * setStatus, which also commits it to a private SharedPreferences file that the static is* queries
 * read. Cancel requests act in onStartCommand, on the calling thread, so they reach a loader or
 * expander that is already running.
 */
package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev841869.app995612.Playlist.PlaylistExpander;
import com.mivorio.dev841869.app995612.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1611630476_49282b80ad_PlaylistManager extends IntentService {
	/**
	 * Builds every action and broadcast name below, and getPreferencesPrefix returns it; the
	 * SharedPreferences file name is this text without the trailing dot.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev841869.app995612.Audioplayer_1611630476_49282b80ad.PlaylistManager.";
	// will be plugged in onCreate()
	private LocalBroadcastManager broadcastManager;

	// defines which action is performed
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX
			+ "action.LOAD";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX
			+ "action.CANCEL";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX
			+ "action.EXPAND";

	// broadcasts sent by this service
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER_PREFIX
			+ "broadcast.ERROR";

	// INPUTs
	public static final String EXTRA_FILENAME = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less disables the age check; if the extra is absent, onHandleIntent uses 24
	 * hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras hold resource ids of string arrays for the expand action, each read with a
	 * default of 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// OUTPUTs
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Once onStartCommand sets this, it stays true for this service instance, so later load and
	 * expand requests end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance; the expand and save actions act on it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1611630476_49282b80ad_PlaylistManager() {
		super("Audioplayer_1611630476_49282b80ad_PlaylistManager");
	}

	/**
	 * Creates an intent for starting an action to fetch a playlist with the
	 * given filename.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1611630476_49282b80ad_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. Example: with a max age
	 * of 3,600,000 ms and a timestamp two hours old, the age is 7,200,000 ms, which is over the
	 * limit, so the status becomes STALE and null is returned. If the loader reports cancelled or
	 * failed without throwing, the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// start loading the playlist.
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageOfPlaylist = now - loader.timestamp;
					// A negative age, meaning a timestamp after now, counts as stale unless the
					// check is disabled.
					if (maxAgeMillisecs <= 0L
							|| ((ageOfPlaylist >= 0) && (ageOfPlaylist <= maxAgeMillisecs))) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Updates the in-memory field and the persisted copy together, so readStatus from other
	 * components sees the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev841869.app995612.Audioplayer_1611630476_49282b80ad.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", status.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev841869.app995612.Audioplayer_1611630476_49282b80ad.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so receivers can tell which step failed; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		// Broadcasts the Intent to receivers in this application.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Broadcasts the Intent to receivers in this application.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so an empty filename still passes through
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String file = intent
						.getStringExtra(Audioplayer_1611630476_49282b80ad_PlaylistManager.EXTRA_FILENAME);
				long expiry = intent
						.getLongExtra(
								Audioplayer_1611630476_49282b80ad_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								24L * 3600L * 1000L); // ms -> default to 24 hours
				if (file != null && !"".equals(file)) {
					Playlist newPlaylist = loadPlaylist(file, expiry);
					// Cancellation is checked first, so a playlist loaded just before a cancel is
					// dropped and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else if (newPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						// Broadcasts the Intent to receivers in this
						// application.
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load.
						currentPlaylist = newPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, file);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						// Broadcasts the Intent to receivers in this
						// application.
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here explains the failure, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, file);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already held from a load or from setCurrentPlaylist.
				Playlist non_expandedPlaylist = currentPlaylist;
				if (non_expandedPlaylist != null) {
					String playlistId = non_expandedPlaylist.id;
					int filesResId = intent
							.getIntExtra(
									Audioplayer_1611630476_49282b80ad_PlaylistManager.EXTRA_FILES_RES_ID,
									0);
					int titlesResId = intent
							.getIntExtra(
									Audioplayer_1611630476_49282b80ad_PlaylistManager.EXTRA_TITLES_RES_ID,
									0);
					int descriptionsResId = intent
							.getIntExtra(
									Audioplayer_1611630476_49282b80ad_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(
									Audioplayer_1611630476_49282b80ad_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					String newFilename = intent
							.getStringExtra(Audioplayer_1611630476_49282b80ad_PlaylistManager.EXTRA_FILENAME);
					boolean savePlaylistToFile = false;
					// A null filename passes this test, so the save flag is still read and
					// savePlaylist later reports ERROR_SAVING.
					if (!"".equals(newFilename))
						savePlaylistToFile = intent
								.getBooleanExtra(
										Audioplayer_1611630476_49282b80ad_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
										false);
					Playlist p = null;
					// A cancel that arrived before expansion starts ends the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, non_expandedPlaylist.id);
						return;
					} else if (non_expandedPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new PlaylistExpander(non_expandedPlaylist.id, non_expandedPlaylist.name);
							if (expander != null) {
								// Each of the four resource-id extras must name a real string
								// array; the default 0 is not a valid resource id, so
								// getStringArray throws Resources.NotFoundException.
								String[] files = r.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);
								expander.author = non_expandedPlaylist.author;
								expander.description = non_expandedPlaylist.description;
								expander.imageUrl = non_expandedPlaylist.imageUrl;
								expander.category = non_expandedPlaylist.category;
								p = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Catches a cancel that arrived while expand was running, through
					// onStartCommand or onDestroy.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						// Broadcasts the Intent to receivers in this
						// application.
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later save action
						// writes the expanded version.
						currentPlaylist = p;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(expandedIntent);
						if (savePlaylistToFile) {
							// The save runs after the expanded broadcast, so receivers get
							// EXPANDED before SAVED or the save error.
							savePlaylist(p, newFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String file = intent
						.getStringExtra(Audioplayer_1611630476_49282b80ad_PlaylistManager.EXTRA_FILENAME);
				// If nothing has been loaded or set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, file);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This check runs when the intent is delivered, before it is queued, which is why it can
		// flag work still running on the worker thread.
		if (intent != null
				&& ACTION_CANCEL.equals(intent
						.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Checks its inputs, then writes the playlist through a PlaylistLoader that wraps it. It
	 * broadcasts SAVED on success; a null playlist, an empty or null filename, or an IOException
	 * gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String file) {
		if (p == null || file == null || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field used for loading, so onDestroy and onStartCommand now act on this
			// saving loader.
			loader = new PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, file);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(file);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(file, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress is not cut
		// short.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * These queries read the persisted status rather than a service instance, so any context can
	 * call them and they reflect the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		if (s == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	public static String getPreferencesPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that the expand and save actions work on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
