/*
 * Runs playlist work on a background worker thread: it loads a stored playlist file, expands the
 * current playlist with tracks taken from string-array resources, and saves a playlist to a file.
 * Each request arrives as an Intent handled one at a time in onHandleIntent. Every status change
 * goes through setStatus into a shared-preferences entry, so static helpers such as isLoading and
 * isBusy can read it from any context. Each outcome is announced by a local broadcast. The loaded
 * or expanded playlist is kept in a static field that the expand and save actions read, so they
 * need an earlier load or setCurrentPlaylist call. A cancel request is acted on in onStartCommand,
 * on the main thread, where it flags the running loader and expander.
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

public class Audioplayer_1611630408_175f92c0e1_PlaylistManager extends IntentService {

	/**
	 * Each action and broadcast string is the shared prefix from getActionPrefix followed by a
	 * suffix, so senders and receivers must build names the same way.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME";

    /**
     * The status is persisted in this preferences file under the STATUS key, written by saveStatus
     * and read back by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev841869.app995612.Audioplayer_1611630408_175f92c0e1.PlaylistManager";
    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; once
	 * set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus, used for the EXTRA_STATUS value in
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and is shared with the static
     * accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced for each request on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1611630408_175f92c0e1_PlaylistManager() {
		super("Audioplayer_1611630408_175f92c0e1_PlaylistManager");
	}
	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check, so the stored playlist is used
	 * whatever its age; an intent without this extra would instead get one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611630408_175f92c0e1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns a playlist only when the status becomes FRESH. Otherwise it returns null with STALE,
	 * NOT_FOUND or ERROR_LOADING, or with status left at LOADING when the loader reports cancelled
	 * or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {

			try {

				// check whether the stored playlist is still fresh enough to be used
				long timeNow = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// The age is measured against the timestamp the loader read from the file.
					long playlistAgeMilliSecs = timeNow - loader.timestamp;
					// && binds tighter than ||, so this reads maxAge <= 0 || (0 <= age <= maxAge).
					// With the one-day default of 86,400,000 ms, a file written two hours ago (age
					// 7,200,000) is fresh. A negative age, from a timestamp later than now, counts
					// as stale unless maxAge is 0 or less.
					if (maxAgeInMillis <= 0 || playlistAgeMilliSecs >= 0 && playlistAgeMilliSecs <= maxAgeInMillis) {

						// load the playlist
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before the loaded broadcast goes out in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}

				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text is always an enum constant
	 * name because saveStatus writes status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getActionPrefix() {
		return "com.mivorio.dev841869.app995612.Audioplayer_1611630408_175f92c0e1.PlaylistManager.";
	}
	/**
	 * Lets other code supply the playlist that expand and save work on without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
	}
    /**
     * A null playlist, a null or empty filename, or an IOException from the write all end in
     * ERROR_SAVING and an error broadcast. Success returns early so that path is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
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
     * Updates the in-memory field first, then persists it, so broadcasts and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the value as soon as this returns; blocking is acceptable here on the worker
				// thread.
				editor.commit();
			}

		}
	}
	/**
	 * Sends the current status field, so callers set the specific error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
		    intent.putExtra(EXTRA_FILENAME, filename);
        }
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here, while isBusy below counts SAVING and EXPANDING but not
	 * LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any intent reaches the worker thread.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader is left alone while saving so that a write in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
				// Intents built without the extra get a one-day limit.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// An expander left from an earlier expand request on this instance also counts
					// as a cancellation.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);

						}
					} else {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader stopped without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);

					}
				}

			} else if(ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					Playlist newPlaylist = null;
					String playlistId = playlist.id;
					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still allows it, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						Resources res = getResources();
						if (res != null) {

							// The expander starts from the old playlist's id and name, and the
							// remaining metadata is copied below so the expanded playlist keeps
							// it.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.image = playlist.image;
                                // The four arrays are passed in matching order, so entry i of each
                                // describes the same track.
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}

						}

					}

					// Cancellation is checked after building, so a cancel that arrives during
					// expansion discards the result.
					if (this.expander != null && this.expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);

						}

						// Saving comes after the expanded broadcast, so the status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}

				}

			} else if(ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded, expanded or set; with none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so the flags set here are seen by
		// the running request. The cancel intent is still passed to super and later reaches
		// onHandleIntent, whose cancel branch does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();

		}
		return super.onStartCommand(intent, flags, startId);
	}

}
