/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests in onStartCommand. Each step is recorded as a PlaylistStatus, both
 * in a field and in private SharedPreferences; the static getStatus, isLoading, isExpanding and
 * isBusy helpers read the stored value back. A load reads a file through Playlist.PlaylistLoader,
 * checks its age and hands the result to AudioService. An expand builds a new playlist from
 * lastPlaylist plus four string-array resources and can then save it. The static lastPlaylist
 * links these steps: expand and save act on whatever a load, an expand or setCurrentPlaylist last
 * stored there.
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

public class Audioplayer_1611630284_5a7300c912_PlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent dispatches on. CANCEL is acted on in onStartCommand, before the
     * intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent with CATEGORY_DEFAULT. Error and not-loaded broadcasts
     * also carry the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys shared by the request intents and the result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS";

    /**
     * Name of the SharedPreferences file. STATUS is the key under which the name of the current
     * PlaylistStatus constant is stored.
     */
    private static final String PREFS_NAME = "com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is visible to the static accessors. A
     * successful load or expand sets it, and expand and save read it.
     */
    private static Playlist lastPlaylist = null;

    // Loads, expands and saves playlists in the background and reports the
    // results through local broadcasts.

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
     * while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only in onStartCommand and never reset here, so later load and expand intents handled by
     * this instance take their cancelled branches.
     */
    private volatile boolean cancelled;

    public Audioplayer_1611630284_5a7300c912_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1611630284_5a7300c912_PlaylistManager");
    }

    /**
     * Puts 0 as the maximum age, which loadPlaylist treats as no age limit. Without this extra,
     * onHandleIntent would fall back to 24 hours.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1611630284_5a7300c912_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null.
     * Status becomes STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the loader reports
     * cancellation or failure without throwing. Example: with maxAgeMillis 86,400,000 and a stored
     * timestamp 90,000,000 ms before now, age exceeds the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Captured before load(), so the age is measured from the moment loading started.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long age = now - storage.timestamp;
                    // The age >= 0 test rejects a stored timestamp that lies in the future.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE); // Tell the caller
                        // that the Playlist
                        // has expired
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // something bad happened
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (sp != null && sp.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Matches the leading part of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys.
     */
    public static String getPrefix() {
        return "com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static void setPendingPlaylist(Playlist playlist) {
        setCurrentPlaylist(playlist);
    }

    /**
     * Null or empty input, or an IOException, ends in ERROR_SAVING plus an error broadcast. On
     * success the early return skips that tail. Assigning storage lets onDestroy see this loader
     * while status is SAVING and leave it alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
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
     * Updates the field first, because broadcastError and the not-loaded broadcast read it, and
     * then persists it for the static getters.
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

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit() writes synchronously, so getStatus from another component sees the new
                // value once setStatus returns.
                e.commit();
            }
        }
    }

    /**
     * Sends whatever status field holds, so each caller sets the failure status before calling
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
        return lastPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return getCurrentPlaylist();
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here. isBusy counts SAVING and EXPANDING but not LOADING, so a
     * stored LOADING makes isLoading true and isBusy false.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.LOADING ||  s == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this being set, which the service lifecycle guarantees
        // before any onHandleIntent call.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is aborted unless a save is in progress
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing name moves the
                // status straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback is 24 h, i.e. 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancellation source (the flag, the loader, or an expander left by an earlier
                // expand) yields CANCELLED_LOADING, even when a playlist was returned.
                if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored so that later EXPAND and SAVE intents operate on this
                            // playlist.
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        return;
                    }
                    // Reached when loading produced nothing without being cancelled. EXTRA_STATUS
                    // tells receivers whether the file was stale, missing or unreadable.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a previously loaded or set playlist; without one it falls
                // through to ERROR_EXPANDING with no ids.
                Playlist parent = lastPlaylist;
                if (parent != null) {
                    String playlistId = parent.id;
                    // A missing extra gives resource id 0, which getStringArray cannot resolve.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag and a filename other than "". A null filename passes
                    // this check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent was handled stops expansion before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parent.id);
                        return;
                    } else if (parent != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new playlist keeps the parent's id and name, and the metadata
                            // copied below.
                            expander = new Playlist.PlaylistExpander(parent.id, parent.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] typesStr = r.getStringArray(typesId);
                                expander.description = parent.description;
                                expander.creator = parent.creator;
                                expander.imageUrl = parent.imageUrl;
                                expander.url = parent.url;

                                playlist = expander.addTracks(files, titles, descriptions, typesStr).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        // The expansion was cancelled while it ran
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The EXPANDED status is then overwritten by SAVING and by SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // With no lastPlaylist, or no filename extra, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // By the time this runs, onStartCommand has already flagged the cancellation and
                // called stopSelf.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a loader or expander that is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even if other intents are still
                // queued, and onDestroy then repeats the cancellation.
                stopSelf();
            }
        }
        // Queues the intent, including CANCEL, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
