/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus twice: in the
 * volatile field and in private shared preferences under "STATUS". That lets other components poll
 * the state through readStatus, isLoading and isBusy without binding to the service. A loaded or
 * expanded playlist goes into a static field that getCurrentPlaylist exposes, so ACTION_EXPAND and
 * ACTION_SAVE only work after a load or a setCurrentPlaylist call. ACTION_CANCEL acts in
 * onStartCommand on the main thread, so it reaches the loader or expander of the job already
 * running rather than waiting in the queue.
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

public class Audioplayer_1611630213_cb2f4e1114_PlaylistManager
        extends IntentService {
    /**
     * Holds the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS. It is
     * volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by ACTION_CANCEL in onStartCommand; onHandleIntent checks it after a load
     * and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader from loadPlaylist or savePlaylist, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the most recent expander from expandPlaylist, so cancellation can reach an expansion
     * that is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcasts;

    /**
     * Preferences file that both saveStatus and readStatus use; changing it makes any previously
     * stored status unreadable.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev841869.app995612.Audioplayer_1611630213_cb2f4e1114.PlaylistManager";

    /**
     * The constants below call this during static initialisation, so every action and broadcast
     * name shares one prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev841869.app995612.Audioplayer_1611630213_cb2f4e1114.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. Used as the load max age when the intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as "accept any age", so a load built here
     * never ends as STALE.
     */
    static Intent buildLoadIntent(Context context,
                                  String filename) {
        Intent intent = new Intent(
                Audioplayer_1611630213_cb2f4e1114_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audioplayer_1611630213_cb2f4e1114_PlaylistManager.class);

        intent.putExtra(
                Audioplayer_1611630213_cb2f4e1114_PlaylistManager.EXTRA_FILENAME,
                filename);
        intent.putExtra(
                Audioplayer_1611630213_cb2f4e1114_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. The stored string is always a
     * status name written by saveStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well. By contrast isBusy counts SAVING and EXPANDING but not
     * LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }


    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1611630213_cb2f4e1114_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1611630213_cb2f4e1114_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All the broadcast helpers use this instance, and onCreate runs before any intent is
        // handled.
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A load in progress is marked cancelled unless the service last recorded SAVING, so a
        // save can finish. An expander that is pending or running is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // A missing max-age extra means one day. A null or empty filename skips loading
                // and ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_IN_A_DAY);
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns. The expander check can see an expander
                    // left from an earlier expand in this instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {

                            broadcastLoaded(filename, playlist);
                        } else {

                            // Reached when loadPlaylist returns null. The status then reads STALE,
                            // NOT_FOUND or ERROR_LOADING, or it is still LOADING if the loader
                            // reported failure without throwing.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audioplayer_1611630213_cb2f4e1114_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and all four are
                    // passed to getStringArray.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so with the flag set it reaches
                    // savePlaylist, which rejects it and broadcasts ERROR_SAVING.
                    final boolean persist = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    // A cancel received before expansion starts ends the job here, so no expander
                    // is created and nothing is saved.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        playlist = expandPlaylist(currentPlaylist,
                                filesResId, titlesResId, descriptionsResId,
                                trackTypesResId);
                    }
                    if (expander != null && expander.isCancelled()) {
                        // The playlist was cancelled while expanding.

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast. broadcastExpanded also
                        // replaces the static current playlist before receivers see it.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastExpanded(playlist);

                        if (persist) {
                            savePlaylist(playlist, filename);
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
                // Saves whatever getCurrentPlaylist holds. If that is null, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audioplayer_1611630213_cb2f4e1114_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent is delivered, before the worker thread would
        // reach it. The cancel intent still goes to super and is queued, but onHandleIntent does
        // nothing with it. stopSelf() without a start id stops the service even if other intents
        // are pending.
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


    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcast sent right afterwards reports this status.
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before open, so a cancel arriving during open can mark this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long date = System.currentTimeMillis();
            try {

                loader.open(this, filename);
                if (!loader.isCancelled()
                        && !loader.isFailed()) {

                    // Example: with maxAgeMillis 86,400,000, a file saved 3,600,000 ms ago is
                    // FRESH and one saved 172,800,000 ms ago is STALE. A timestamp in the future
                    // gives a negative age, which is rejected unless maxAgeMillis is 0 or less.
                    long ageMillis = date - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a FRESH playlist is handed to AudioService; a STALE one returns
                        // null.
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
     * Copies the id, title and other metadata of the current playlist into a new expander, then
     * expands from four resource string arrays. Returns null if there is no current playlist or no
     * Resources.
     */
    private Playlist expandPlaylist(Playlist currentPlaylist,
                                    int filesResId,
                                    int titlesResId,
                                    int descriptionsResId,
                                    int trackTypesResId) {
        Playlist playlist = null;


        if (currentPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
                expander = new Playlist.PlaylistExpander(
                        currentPlaylist.id, currentPlaylist.title);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);


                    expander.description = currentPlaylist.description;
                    expander.album = currentPlaylist.album;
                    expander.artist = currentPlaylist.artist;
                    expander.coverArt = currentPlaylist.coverArt;

                    playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                }
            }
        }

        return playlist;
    }

    /**
     * Any null or empty argument, or an IOException, falls through to ERROR_SAVING and an error
     * broadcast. Success returns early to skip that path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onDestroy sees this save through isSaving.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced before sending, so receivers that call
            // getCurrentPlaylist get the new playlist.
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcasts.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Tells receivers why nothing was loaded, for example NOT_FOUND or STALE.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcasts.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcasts.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcasts.sendBroadcast(intent);
    }

    /**
     * The status always goes in the intent. The filename and playlist id are added only when they
     * are non-null.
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
        broadcasts.sendBroadcast(intent);
    }

}
