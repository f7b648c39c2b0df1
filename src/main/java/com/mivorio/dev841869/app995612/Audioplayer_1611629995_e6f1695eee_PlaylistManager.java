/*
 * Runs playlist work on an IntentService worker thread. A load intent reads a playlist file
 * through PlaylistLoader, an expand intent builds a larger playlist from the current one plus four
 * string-array resources through PlaylistExpander, and a save intent writes the current playlist
 * to a file. Each step records a PlaylistStatus in the volatile field and also in a private
 * SharedPreferences file, so the static status helpers can read progress from other components.
 * Results go out as local broadcasts. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so a load or setCurrentPlaylist must come before
 * them. A cancel intent is handled in onStartCommand on the main thread, where it flags the
 * loader, the expander and the cancelled field that the worker checks.
 */
package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev841869.app995612.Playlist.PlaylistExpander;
import com.mivorio.dev841869.app995612.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611629995_e6f1695eee_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that holds the status under the key STATUS. It is also
	 * the prefix of every broadcast action sent here, as PREFS_FILE plus ".broadcast." plus a name
	 * such as PLAYLIST_LOADED or ERROR.
	 */
	public static final String PREFS_FILE = "com.mivorio.dev841869.app995612.Audioplayer_1611629995_e6f1695eee.PlaylistManager";
	
	/**
	 * Prepended to each extra key, for example EXTRA_FIELD_PREFIX +
	 * "PlaylistManager.extra.FILENAME", so senders and receivers must build keys the same way.
	 */
	public static final String EXTRA_FIELD_PREFIX = "com.mivorio.dev841869.app995612.";
	
	/**
	 * onHandleIntent dispatches on these actions, and onStartCommand also reacts to CANCEL. Only
	 * LOAD has a factory here, so callers of the other actions must add the matching extras
	 * themselves.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev841869.app995612.Audioplayer_1611629995_e6f1695eee.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev841869.app995612.Audioplayer_1611629995_e6f1695eee.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev841869.app995612.Audioplayer_1611629995_e6f1695eee.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev841869.app995612.Audioplayer_1611629995_e6f1695eee.PlaylistManager.action.CANCEL";
	
	/**
	 * Static, so it outlives any one service instance within the process. Successful loads and
	 * expansions set it, as does setCurrentPlaylist, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// playlistLoader is volatile so its fields are read directly from memory,
	// not a thread-local cache, because onStartCommand and onDestroy run on a
	// different thread than onHandleIntent.
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	// This is used to report progress locally, ie inside the same application process,
	// and in a thread-safe manner.
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Only ever set to true in this class. The worker checks it after a load and again before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1611629995_e6f1695eee_PlaylistManager() {
		super("Audioplayer_1611629995_e6f1695eee_PlaylistManager");
	}
	
	/**
	 * Create an Intent for loading a playlist.
	 * 
	 * @param ctx Context used to build the intent.
	 * @param filename File to load.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		// A max age of 0 makes loadPlaylist skip the age check entirely.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1611629995_e6f1695eee_PlaylistManager.class);
		intent.putExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // load regardless of age
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the data
	 * passes the age check. In that case it also sets FRESH and hands the playlist to
	 * AudioService. Stale data sets STALE, a missing file sets NOT_FOUND and other IO errors set
	 * ERROR_LOADING. A failed or cancelled loader leaves the status as the caller set it and
	 * returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The load was not blocked from occurring
					// Verify whether or not the stream is "too old" to be used.
					// It is not too old if:
					// 1) No upper limit on age to use has been set, or
					// 2) The age of the stream is less than the max age (in millisecs)
					long age = now - playlistLoader.timestamp;
					// With the default one-day limit of 86,400,000 ms, data stamped two hours ago
					// (age 7,200,000) is fresh and data stamped 25 hours ago is stale. A timestamp
					// later than now gives a negative age, which counts as stale unless
					// maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works without a service
	 * instance. It returns UNKNOWN when the key is absent, and valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	/**
	 * These helpers report the latest step written to preferences. That value stays after the
	 * service stops, so it does not tell whether work is still running.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return loadStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = loadStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = loadStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getPrefix() {
		return PREFS_FILE + ".";
	}

	/**
	 * Lets callers supply the playlist that a later expand or save intent works on, without
	 * loading it from a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Only a completed save sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored value in step, so callers of loadStatus see each transition.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PREFS_FILE + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously; every caller of setStatus runs on the worker
				// thread.
				editor.commit();
			}
		}
	}

	/**
	 * Includes the current status name so receivers can tell which step failed. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PREFS_FILE + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses this, and onCreate runs before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is flagged cancelled unless the status is SAVING, which leaves
		// an in-progress save alone. A pending or running expansion is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The status becomes LOADING before the filename is checked, so a null or empty name
			// ends as ERROR_LOADING with an ERROR broadcast.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// The cancel checks below run after the load returns and override whatever
					// status loadPlaylist set, ending as CANCELLED_LOADING.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Check whether or not the load was cancelled.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Notify user of the failure
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist means stale data, a missing or unreadable file, or a
						// failed loader. PLAYLIST_NOT_LOADED carries the status, such as STALE,
						// NOT_FOUND or ERROR_LOADING, or LOADING when the loader reported failure.
						if (playlist != null) {
							if (playlist != null) {
								Intent eventIntent = new Intent();
								eventIntent.setAction(PREFS_FILE + ".broadcast.PLAYLIST_LOADED");
								eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so a
								// receiver calling getCurrentPlaylist sees the new playlist. The
								// broadcast carries the filename and the playlist id.
								currentPlaylist = playlist;
								eventIntent.putExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.FILENAME", filename);
								eventIntent.putExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(eventIntent);
			                }
						} else {
							// Notify user of the failure
							Intent eventIntent = new Intent();
							eventIntent.setAction(PREFS_FILE + ".broadcast.PLAYLIST_NOT_LOADED");
							eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
							eventIntent.putExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.STATUS", this.status.name());
							eventIntent.putExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.FILENAME", filename);
							localBroadcastManager.sendBroadcast(eventIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;

				String playlistId = null;
				
				// Expansion works on whatever currentPlaylist holds; without a prior load or
				// setCurrentPlaylist it ends as ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					
					// Each resource id defaults to 0 when the extra is absent, and getStringArray
					// throws Resources.NotFoundException for an id with no array, so callers must
					// pass all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.FILENAME");
					// A save is requested only when the flag is set and the filename is not empty.
					// A null filename still passes this test and then ends as ERROR_SAVING in
					// savePlaylist.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel that arrived before this point stops the expansion before any
					// expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Load the string arrays.
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.copyright = playlist.copyright;
								expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check whether or not the expanding was cancelled.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						// Notify user of the failure.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// On success AudioService is told, currentPlaylist is replaced and
							// PLAYLIST_EXPANDED is broadcast. If a save follows, the status then
							// moves on to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								Intent eventIntent = new Intent();
								eventIntent.setAction(PREFS_FILE + ".broadcast.PLAYLIST_EXPANDED");
								eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								eventIntent.putExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(eventIntent);
							}
							
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist or missing
				// filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FIELD_PREFIX + "PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. The onStartCommand(...) method checks for cancel
				// and has access to the intent state.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches the loader and
		// expander while the worker is still busy with an earlier intent. The cancel intent is
		// still passed to super, and onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The worker checks cancelled and the isCancelled() of both objects after a load,
				// and cancelled alone before an expansion.
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
