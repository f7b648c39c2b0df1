/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. The intent's action picks the work. The loaded or
 * expanded playlist goes into a static field that expand and save read and that other components
 * reach through the static accessors. Each status change is stored both in a volatile field and in
 * private shared preferences, so the static helpers can tell from any context whether work is
 * under way. A cancel intent is acted on in onStartCommand before it is queued, setting flags that
 * the worker checks after loading and before and after expanding.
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

/**
 * As an IntentService it hands each started intent to onHandleIntent on a single worker thread,
 * one after another, and the worker stops once the queue is empty.
 */
public class Audioplayer_1611630037_a490061035_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD_PLAYLIST =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630037_a490061035.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630037_a490061035.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630037_a490061035.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630037_a490061035.PlaylistManager.action.CANCEL";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630037_a490061035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630037_a490061035.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630037_a490061035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630037_a490061035.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630037_a490061035.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the private preferences file whose PREF_STATUS key holds the name() of the latest
     * PlaylistStatus.
     */
    private static final String PREFERENCES_NAME =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630037_a490061035.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which IntentService destroys when its
     * queue drains; load and expand write it, while expand, save and the static accessors read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so onStartCommand and onDestroy, running on the main thread, can mark the
     * load or save in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
     * volatile.
     */
    private volatile boolean cancelled;
    public Audioplayer_1611630037_a490061035_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1611630037_a490061035_PlaylistManager");
    }
    /**
     * 
     * @param context the application's context
     * @param filename name of the file containing the playlist contents
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
            Audioplayer_1611630037_a490061035_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load built here accepts a
        // file of any age. An intent without this extra falls back to 24 hours instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    /**
     * @return the playlist read from storage, or null if it is missing,
     *         stale or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before load runs, so the age is measured from the start of the load rather
                // than its end.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // For example, a file stamped two hours before now gives age 7,200,000 ms.
                long age = now - loader.timestamp;
                // When the loader failed or was cancelled, result stays null and no status is set
                // here. The caller reports that case as a cancellation.
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    // Either no limit (zero or negative max age) or an age between 0 and the limit
                    // counts as fresh. With the 86,400,000 ms default, an age of 7,200,000 passes,
                    // while 90,000,000 or a negative age from a timestamp in the future goes to
                    // STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * Reads the persisted status, so it works without a running service instance. It returns
     * UNKNOWN when nothing has been stored. valueOf accepts the stored text because writeStatus
     * always stores an enum name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREF_STATUS)) {
            String stored = prefs.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stored);
        }
        return result;
    }
    public static String getPrefix() {
        return "com.mivorio.dev841869.app995612.Audioplayer_1611630037_a490061035.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1611630037_a490061035_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the save entirely and falls through to
        // the ERROR_SAVING branch below.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast is sent only after save returned without throwing.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // setStatus must run before broadcastError, because the error intent copies the status
        // field into EXTRA_STATUS.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting each change keeps readStatus and the isXxx helpers in step with the worker's
        // progress.
        writeStatus(PREF_STATUS, status);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1611630037_a490061035_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1611630037_a490061035_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a reader calling readStatus right after this
                // sees the new value; this runs on the worker thread except when called from other
                // paths.
                editor.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the failure status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These helpers read only the persisted status, so they answer correctly from an activity or
     * another service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A load, or a save begun outside the SAVING status, is marked cancelled when the service
        // is destroyed. When the status is SAVING, the loader is left alone so the file write is
        // not interrupted.
        if (status != PlaylistStatus.SAVING && null != loader
            && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (null != expander
            && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before anything else so isLoadingOrExpanding turns true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // The fallback is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        /* 24 hours as default */
                        24 * 60 * 60 * 1000L);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loaded =
                        loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a cancel wins even when a playlist came
                    // back. The expander check also catches an expander cancelled during an
                    // earlier request.
                    if (cancelled || null != loader && loader.isCancelled()
                        || null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (null == loaded) {
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotLoaded.putExtra(EXTRA_STATUS,
                            status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                    else {
                        if (null != loaded) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is stored before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loaded;
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, loaded.playlistId);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already set by a load or by setCurrentPlaylist;
                // without one it reports ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                if (null == playlistToExpand) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlistToExpand.playlistId;
                    // Each resource id defaults to 0 when the intent lacks the extra.
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only with the extra set to true and a filename other
                    // than "". A null filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlistExpanded = null;
                    // A cancel that arrived before this request began ends it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                        return;
                    }
                    else if (null != playlistToExpand) {
                        Resources res = getResources();
                        if (null != res) {
                            expander =
                                new Playlist.PlaylistExpander(
                                    playlistToExpand.playlistId,
                                    playlistToExpand.title);
                            if (null != expander) {
                                String [] files =
                                    res.getStringArray(filesResId);
                                String [] titles =
                                    res.getStringArray(titlesResId);
                                String [] descriptions =
                                    res.getStringArray(descriptionsResId);
                                String [] trackTypes =
                                    res.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's tracks. expand
                                // then adds the four resource arrays, and build returns a new
                                // Playlist, leaving playlistToExpand as it was.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.files = playlistToExpand.files;
                                currentExpander.titles = playlistToExpand.titles;
                                currentExpander.descriptions =
                                    playlistToExpand.descriptions;
                                currentExpander.trackTypes =
                                    playlistToExpand.trackTypes;
                                
                                playlistExpanded =
                                    currentExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any result, which is then dropped and not
                    // stored.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != playlistExpanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // currentPlaylist is replaced by the expanded one just below.
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        if (null != playlistExpanded) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers of PLAYLIST_EXPANDED read the expanded version.
                            currentPlaylist = playlistExpanded;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID,
                                playlistExpanded.playlistId);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        // Saving happens after the expanded broadcast, so receivers get EXPANDED
                        // before the saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // The save writes whatever currentPlaylist holds at this point; the intent
                // supplies only the filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, whereas
        // onHandleIntent would only see the cancel after the current request finished. That is why
        // cancellation is handled here.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which again marks any running loader or
            // expander as cancelled.
            stopSelf();
        }
        // The super call still queues the cancel intent, which onHandleIntent then passes over.
        return super.onStartCommand(intent, flags, startId);
    }
}
