/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through in-process local broadcasts. Each intent's action picks the branch in
 * onHandleIntent: a load reads a stored playlist through Playlist.PlaylistLoader and checks its
 * age, an expand rebuilds the current playlist from four string-array resources, and a save writes
 * the current playlist to a file. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can poll it through the static getters. A cancel
 * intent is acted on in onStartCommand so it reaches running work.
 */
package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611630680_d28274fbc1_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.action.LOAD";
    /**
     * Last status set by this instance; broadcastError and broadcastPlaylistNotLoaded send its
     * name, and setStatus mirrors it into preferences for the static getters.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader, expander and cancel flag are volatile because onStartCommand and onDestroy touch
     * them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and callers can read it without
     * binding; it is set by a successful load or expand broadcast, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, so the broadcast helpers must not run before the service is created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String PACKAGE_PREFIX = "com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.";
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFS = "com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Default maximum age of a stored playlist: one day
    private static final long MAX_AGE_MILLISECS = 86400000L;

    public Audioplayer_1611630680_d28274fbc1_PlaylistManager() {
        super("Audioplayer_1611630680_d28274fbc1_PlaylistManager");
    }

    /**
     * Builds a load intent with a max age of 0, which loadPlaylist treats as no limit, so a stored
     * playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611630680_d28274fbc1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Reads the status from preferences instead of from a service instance, so it works while no
     * service is running; with nothing stored it returns UNKNOWN, otherwise the stored name is
     * parsed back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Playlist getPlaylist() {
        return getCurrentPlaylist();
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audioplayer_1611630680_d28274fbc1_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1611630680_d28274fbc1_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1611630680_d28274fbc1_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void setPlaylist(Playlist playlist) {
        setCurrentPlaylist(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled, but leaves the loader alone while status is
        // SAVING so a save in progress is not cut off.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        // Cancels the expander whether it is still running or already done.
        if (expander != null && (expander.isRunning() || expander.isDone()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one intent at a time, so a load, an
        // expand and a save never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            long maxAge;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always sends 0.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_MILLISECS);
                playlist = null;
                // A null or empty file name ends the request with ERROR_LOADING before any loader
                // is created.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Cancellation is checked after loading, so a cancel that arrives through
                // onStartCommand during the load discards the result; the expander check also
                // covers an expander kept from an earlier expand in the same instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A null playlist leaves whatever status loadPlaylist set, for example STALE or
                // NOT_FOUND, and the not-loaded broadcast carries it.
                if (playlist != null)
                    broadcastPlaylistLoaded(fileName, playlist);
                else
                    broadcastPlaylistNotLoaded(fileName);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.playlistId;
                Playlist expandedPlaylist;
                // Each id names a string array resource; a missing extra defaults to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a file name that is not empty; a null
                // name passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpand = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title and copies
                        // its base URL, owner, source URL and flags before expand adds entries
                        // from the four arrays.
                        this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
                        if (this.expander != null) {
                            String[] sourceUrls = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.baseUrl = playlist.baseUrl;
                            this.expander.ownerId = playlist.ownerId;
                            this.expander.sourceUrl = playlist.sourceUrl;
                            this.expander.flags = playlist.flags;
                            expandedPlaylist = this.expander.expand(sourceUrls, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // A cancel during expand is checked before anything is published, so a cancelled
                // result never replaces the current playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // AudioService is told before broadcastPlaylistExpanded replaces
                    // currentPlaylist; the save, if requested, comes last and sends its own saved
                    // or error broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpand)
                        savePlaylist(expandedPlaylist, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when it is
                // null or the name is null or empty.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which stage failed; the file name and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId!= null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // LocalBroadcastManager delivers only to receivers registered in this process.
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            // Publishing a loaded playlist also makes it current, so a following expand or save
            // acts on it.
            currentPlaylist = playlist;
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            currentPlaylist = playlist;
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // After stopSelf the intent is still handed to the superclass below, and its
                // branch in onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load starts, so age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp two hours before now, age is
                    // 7200000 and the playlist is read as FRESH; a timestamp after now gives a
                    // negative age and STALE, while maxAge 0 accepts any age.
                    if (maxAge <= 0L || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is not read, so loadPlaylist returns null.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Any path that does not complete a save, whether a null playlist, a null or empty name or an
     * IOException, ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field makes it the object that
            // onStartCommand marks cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change goes both to the field used by the broadcasts and to the preferences
     * read by getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);

    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
}
