/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, with
 * the intent's action choosing the job in onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * getStatus and the isLoading, isSaving and isExpanding helpers. Broadcasts carry only a filename,
 * playlist id or status name; the Playlist itself goes through the static currentPlaylist field,
 * set before each success broadcast. Cancel intents are caught in onStartCommand on the main
 * thread, so running jobs see them at once.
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

public class Audioplayer_1619841735_64829febd9_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, which runs before any intent is handled, and used by every broadcast
     * method.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy read and
     * cancel them on the main thread; the loader field holds the reader during a load and the
     * writer during a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public static String getPackagePrefix() {
        return "com.mivorio.dev841869.app995612.Audioplayer_1619841735_64829febd9.PlaylistManager.";
    }

    /**
     * Action and broadcast names are built from this prefix, while the extra keys below are
     * separate fixed strings, so the two do not share a prefix.
     */
    private static final String KEY_PREFIX = getPackagePrefix();

    private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";

    private static final String EXTRA_FILENAME = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

    private static final String EXTRA_STATUS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which the status enum's name is kept in the preferences file read by getStatus and
     * written by saveStatus.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Mirrors the last value given to setStatus; broadcastError and broadcastPlaylistNotLoaded
     * read it, so the status must be set before broadcasting. The cancelled flag is set only in
     * onStartCommand and stays true for the rest of this service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audioplayer_1619841735_64829febd9_PlaylistManager() {
        super("Audioplayer_1619841735_64829febd9_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so this load reads the
        // file however old it is; an intent without the extra gets the one-day default in
        // onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1619841735_64829febd9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads from preferences rather than the instance field, so any component can call it without
     * a service instance; returns UNKNOWN when no status was stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.mivorio.dev841869.app995612.Audioplayer_1619841735_64829febd9.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            String statusString = sharedPreferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts both here and in isSaving, so a caller polling either helper sees an expand
     * as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* returns null if playlist couldn't be loaded */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Opens the file to get its timestamp before reading any tracks, so a stale file is
        // rejected unread. Example: with maxAge 86,400,000 ms (one day) and a file written
        // 90,000,000 ms ago, age exceeds maxAge, status becomes STALE and null is returned; a
        // timestamp later than now gives a negative age and counts as stale too. A good read marks
        // FRESH and hands the playlist to AudioService before the caller broadcasts it. If the
        // loader was cancelled or failed during open, null is returned and the status stays
        // LOADING.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening is not added to the file's age.
                long thisTimestamp = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (thisTimestamp - loader.timestamp);
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one to keep NOT_FOUND apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist; // which will be NULL if it couldn't be loaded
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared by all instances and threads: the broadcast methods write it on the worker thread,
     * receivers read it through getCurrentPlaylist, and the expand and save jobs take their input
     * from it.
     */
    private static Playlist currentPlaylist;

    /**
     * Writes both the field, read when building broadcasts, and the preference, read by getStatus
     * from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A missing playlist or a null or empty name sets ERROR_SAVING and broadcasts it without
        // touching any file; a null name is then left out of the broadcast.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a cancel intent reach this writer, while onDestroy
            // leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            try {
                if (loader != null) {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(KEY_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status current at send time, so callers set the failing status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(KEY_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev841869.app995612.Audioplayer_1619841735_64829febd9.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, unlike apply, so a getStatus call straight after
                // sees the new value.
                editor.commit(); // commit to have effect right away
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
        // cancel any currently executing task if it's not saving, and it can be cancelled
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
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, max age defaults to 86,400,000 ms; createLoadIntent always
                // sets 0, which disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24) /* 1 day */;
                if (filename != null && !"".equals(filename)) { // valid filename, so go on...
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result, so even a playlist that was read is dropped
                    // and reported as CANCELLED_LOADING. When nothing was read, the not-loaded
                    // broadcast carries whatever status loadPlaylist left.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // service cancelled, or loader cancelled, or expander cancelled,
                        // so broadcast error message and return
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // the playlist is stale, missing or couldn't be read
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // invalid filename, so don't go on but broadcast error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist was last stored by setCurrentPlaylist, so a load or
                // explicit set must come first; otherwise ERROR_EXPANDING is broadcast with
                // neither filename nor id.
                final Playlist rawPlaylist = currentPlaylist;
                Playlist playlist = null;
                final String rawPlaylistId;
                if (rawPlaylist == null) {
                    // no playlist to expand, so don't go on but broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    rawPlaylistId = rawPlaylist.id;
                    // Each id defaults to 0 when its extra is missing; each names a string array
                    // read with getStringArray, and all four arrays go to addTracks together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than ""; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the job before any resources
                    // are read, and return skips the result handling below.
                    if (cancelled) {
                        // service cancelled, so broadcast cancelled error message
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    } else if (rawPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = rawPlaylist.artist;
                                expander.artworkUrl = rawPlaylist.artworkUrl;
                                expander.album = rawPlaylist.album;
                                expander.genre = rawPlaylist.genre;
                                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander overrides any built playlist; after that a null
                    // playlist is an error, and only otherwise is the result published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rawPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the playlist first, then the broadcast stores it
                        // in currentPlaylist, so a later save or expand works on the expanded
                        // list. A save that follows replaces EXPANDED with SAVING and then SAVED
                        // or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes currentPlaylist, so a playlist must have been loaded,
                // expanded or set beforehand.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do: the global service start command has already
                // cancelled loader/expander
            }
        }
    }

    /**
     * Stores the playlist in the static field before sending, so a receiver calling
     * getCurrentPlaylist on this broadcast finds it; a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(KEY_PREFIX + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // the playlist itself is handed over through the static field,
            // only its id goes into the intent
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // the playlist itself is handed over through the static field,
            // only its id goes into the intent
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so
     * receivers can tell why nothing was loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService would hand the cancel intent to onHandleIntent only after all queued jobs,
        // so flagging the loader and expander here, on the main thread, reaches a running job at
        // once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel the loader and the expander, then stop the service
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The base class still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
