/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, and
 * reports each outcome through local broadcasts. The current step is kept both in a volatile field
 * and in private shared preferences, so the static helpers can query progress without holding a
 * service reference. The static loadedPlaylist carries data between requests: a successful load or
 * expansion stores into it, and expand and save read from it. That means one of those, or
 * setLoadedPlaylist, must happen before an expand or save. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the loader or expander that is currently working.
 */
package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611630800_c97854d1a3_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name begins with this prefix, and getActionPrefix returns it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS";
	private static final String PREFERENCES_NAME = "com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used only when a load intent lacks the max-age extra. createLoadIntent always sets 0, which
	 * turns off the age check in loadPlaylist.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // One day

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and passes playlists from one request to the
	 * next.
	 */
	private static Playlist loadedPlaylist;
	
	public Audioplayer_1611630800_c97854d1a3_PlaylistManager() {
		super("Audioplayer_1611630800_c97854d1a3_PlaylistManager");
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/** Reads the last status stored in the shared preferences. */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SHARED_PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(sp.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Builds an intent that asks the service to load the given playlist file. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611630800_c97854d1a3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && this.playlistIo != null && (this.playlistIo.isPending() || this.playlistIo.isRunning())) {
			this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Cancel
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel(); // Cancel
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent is delivered, so it can flag a request
		// still running in onHandleIntent. The cancel intent is then still passed to super and
		// reaches the empty branch there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistIo != null) {
				this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Cancel
			}
			if (this.expander != null) {
				this.expander.cancel(); // Cancel
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, files older than one day are treated as stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as cancel arrived is discarded.
					if (cancelled || (this.playlistIo != null && this.playlistIo.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE for too old, NOT_FOUND, ERROR_LOADING
						// for an IOException, or still LOADING when the loader reported failure
						// without throwing.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once so the whole expansion works on one source playlist, even
				// if the static is replaced meanwhile.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = sourcePlaylist.id;
					// The default 0 is not a valid resource ID, so getStringArray would throw
					// Resources.NotFoundException if any of these extras is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set. savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterwards = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carries the source's mode, settings, options and extras over to
								// the expanded playlist.
								this.expander.mode = sourcePlaylist.mode;
								this.expander.settings = sourcePlaylist.settings;
								this.expander.options = sourcePlaylist.options;
								this.expander.extras = sourcePlaylist.extras;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// A cancelled expander wins over any playlist it produced.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before any receiver gets the
						// broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save comes after the expanded broadcast, so listeners see EXPANDED
						// first and SAVED or an error later.
						if (saveAfterwards) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static holds. If nothing has been loaded, savePlaylist sends
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Besides the field, the status goes to shared preferences, where readStatus and the
	 * isLoading, isExpanding and isSaving helpers read it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SHARED_PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status travels with every error, so receivers can tell a cancel from a
		// failure.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Returns a playlist only if the load was not cancelled, did not fail, and is fresh enough;
	 * otherwise it returns null with the status set to the reason. Example: with maxAge 86400000
	 * and a timestamp 90000000 ms before startTime, age 90000000 is greater than maxAge, giving
	 * STALE and null. A timestamp later than startTime gives a negative age, which is also stale
	 * unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		this.playlistIo = new Playlist.PlaylistLoader();
		if (this.playlistIo != null) {
			try {
				// startTime is taken before the load, so the time the load itself takes does not
				// add to the age.
				final long startTime = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (!this.playlistIo.isCancelled()) {
					if (!this.playlistIo.hasFailed()) {
						long age = startTime - this.playlistIo.timestamp;
						if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
							playlist = this.playlistIo.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Success ends with SAVED and a saved broadcast. A null playlist, a null or empty filename, or
	 * an IOException ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistIo lets a cancel or onDestroy reach the loader that is doing this
			// save.
			this.playlistIo = new Playlist.PlaylistLoader(playlist);
			if (this.playlistIo != null) {
				try {
					this.playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			}
		}
		else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after setStatus returns
				// the new value.
				editor.commit();
			}
		}
	}
}
