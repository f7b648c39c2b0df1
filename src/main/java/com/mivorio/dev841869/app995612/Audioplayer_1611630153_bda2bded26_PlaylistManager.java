/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through local broadcasts. onHandleIntent dispatches on the action: load
 * reads a cached playlist with Playlist.PlaylistLoader and checks its age, expand builds a new
 * playlist from the current one plus string-array resources with Playlist.PlaylistExpander and can
 * then save it, and save writes the current playlist to a file. The current playlist lives in a
 * static field so it outlives each service instance. Every status change is also written to shared
 * preferences so the static helpers can read it without a running service. Cancel requests are
 * acted on in onStartCommand, which flags the running loader or expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling background
 * playlist loading, expanding and saving requests.
 */
public class Audioplayer_1611630153_bda2bded26_PlaylistManager extends IntentService {
	// actions handled:
	private static final String ACTION_LOAD = "com.mivorio.dev841869.app995612.Audioplayer_1611630153_bda2bded26.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev841869.app995612.Audioplayer_1611630153_bda2bded26.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev841869.app995612.Audioplayer_1611630153_bda2bded26.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev841869.app995612.Audioplayer_1611630153_bda2bded26.PlaylistManager.action.CANCEL";

	// broadcasts sent:
	public static final String BROADCAST_ERROR = "com.mivorio.dev841869.app995612.Audioplayer_1611630153_bda2bded26.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev841869.app995612.Audioplayer_1611630153_bda2bded26.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev841869.app995612.Audioplayer_1611630153_bda2bded26.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev841869.app995612.Audioplayer_1611630153_bda2bded26.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev841869.app995612.Audioplayer_1611630153_bda2bded26.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// extra data in actions
	private static final String EXTRA_FILENAME = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// extra data in broadcasts
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS";

	// preferences stored in static context to use across instantiations
	private static final String NAME = "com.mivorio.dev841869.app995612.Audioplayer_1611630153_bda2bded26.PlaylistManager";
	/**
	 * Key inside the NAME preferences file that holds the status name written by setStatus and
	 * read back by getStoredStatus.
	 */
	private static final String PREF_STATUS = "STATUS";

	// current playlist loaded or being edited.
	// static because this must persist beyond the lifetime of the service.
	private static Playlist currentPlaylist = null;

	// when loading or expanding we want to be able to cancel
	private volatile boolean cancelled;
	/**
	 * The same field holds the loader for both loading and saving. onDestroy and onStartCommand
	 * read it on the main thread while onHandleIntent writes it on the worker thread, hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// status of the playlist.
	// this is also persisted so the client can check if
	// we were in the middle of processing a playlist when it was destroyed.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Builds an intent for loading a playlist.
	 *
	 * @param context Context used to address this service.
	 * @param filename filename for local cache storage.
	 * @return Intent
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context,
				Audioplayer_1611630153_bda2bded26_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so a cached playlist of any
		// age is accepted; without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error; the cancelled and
	 * failed cases leave the status the caller set, while the others set their own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before the load, so age is measured from when loading began: a timestamp of
			// 10:00 with now at 10:30 gives an age of 30 minutes.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) {
				// we're done if loading was cancelled
				return playlist;
			}
			if (loader.hasFailed()) {
				// and we're done if loading failed
				return playlist;
			}
			long age = now - loader.timestamp;
			// A negative age means the stored timestamp is later than now, and it counts as stale
			// too. With maxAge of one day (86,400,000 ms) and an age of 90,000,000 ms, the status
			// becomes STALE and null is returned.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent stores it in
			// currentPlaylist and broadcasts.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Get the current status of the service.
	 * Stored so that it will persist.
	 * @param contextWrapper
	 * @return status
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getPrefsName() {
		return NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audioplayer_1611630153_bda2bded26_PlaylistManager() {
		// The string names the worker thread.
		super("Audioplayer_1611630153_bda2bded26_PlaylistManager");
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously and returns only once the value is stored, before
				// the next step in onHandleIntent runs.
				editor.commit();
			}
		}
	}

	/**
	 * The field is what broadcasts report, and the stored copy is what the static helpers read, so
	 * both are updated together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
		// carrying that filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Placing the saving loader in the shared field lets onDestroy see it; onDestroy leaves it
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status at send time, so each caller sets the status before calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		// The filename and id extras are added only when non-null, so receivers must allow for
		// either being absent.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This helper and the two below read the stored status, so any context can query progress
	 * without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// let the loader/expander know we've been destroyed
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the fallback when the extra is missing.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation can show up as the flag from onStartCommand, the loader's
					// state, or the state of an expander left from an earlier expand on this
					// instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// we're done if playlist is null
					if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
						return;
					}
					// The current playlist is replaced only on a successful load.
					currentPlaylist = playlist;
					// tell anyone who is interested
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// bad filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int trackFilesResId, trackTitlesResId, trackDescriptionsResId;
				int trackTypesResId;
				// Expansion starts from whatever playlist was last loaded, expanded or set; with
				// none, the result is ERROR_EXPANDING with no id.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String id = basePlaylist.id;
					Playlist expandedPlaylist = null;
					// Each resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// check, but savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] trackFiles = resources.getStringArray(trackFilesResId),
										trackTitles = resources.getStringArray(trackTitlesResId),
										trackDescriptions = resources.getStringArray(trackDescriptionsResId),
										trackTypes = resources.getStringArray(trackTypesResId);
								// The base playlist's track defaults, image map, default image and
								// description map are handed to the expander so the built playlist
								// carries them.
								expander.trackDefaults = basePlaylist.trackDefaults;
								expander.imageMap = basePlaylist.imageMap;
								expander.defaultImage = basePlaylist.defaultImage;
								expander.descriptionMap = basePlaylist.descriptionMap;

								expandedPlaylist = expander.expand(trackFiles,
										trackTitles,
										trackDescriptions,
										trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand is only noticed after expand and build
					// return.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expanded playlist before currentPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						currentPlaylist = expandedPlaylist;
						// tell anyone who is interested
						if (currentPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers get that
						// broadcast before PLAYLIST_SAVED or an error.
						if (save) {
							savePlaylist(currentPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after its own checks, or ERROR_SAVING if they
				// fail.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while the worker may still be inside onHandleIntent,
				// which polls this flag and the loader or expander state.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel on any loader
				// or expander still pending or running.
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, a cancel included, where it then
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
