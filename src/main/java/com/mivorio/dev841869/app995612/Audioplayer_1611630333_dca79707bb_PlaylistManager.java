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

/**
 * IntentService that loads, expands and saves playlists, one intent at a time on its worker
 * thread. Every status change is also written to shared preferences so clients can poll it, and
 * each outcome is sent as a local broadcast.
 */
public class Audioplayer_1611630333_dca79707bb_PlaylistManager extends IntentService {

    private static final String ACTION_ROOT =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager";

    // The playlist most recently loaded or expanded, shared with the rest of the process
    private static Playlist currentPlaylist = null;

    /**
     * Only LOAD has a constant. EXPAND, SAVE, CANCEL and all broadcast actions are built inline
     * from ACTION_ROOT, so changing ACTION_ROOT renames all of them together.
     */
    private static final String ACTION_LOAD = ACTION_ROOT + ".action.LOAD";

    // Keys of the intent extras
    private static final String PLAYLIST_FILENAME =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_LOAD_MAX_AGE =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_STATUS =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID";
    private static final String INTENT_PLAYLIST_FILES_RESID =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_PLAYLIST_TITLES_RESID =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_PLAYLIST_DESCRIPTIONS_RESID =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_PLAYLIST_TYPES_RESID =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. broadcastError and the not-loaded broadcast send this field's
     * current value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled = false;

    // The localBroadcastManager is used to send broadcasts within this process.
    private LocalBroadcastManager localBroadcastManager;

    // Handles to the objects doing the loading or expanding, so that they can be cancelled
    private volatile PlaylistLoader playlistStore;
    /**
     * Point at the loader or expander created most recently, which may belong to an earlier
     * intent.
     */
    private volatile PlaylistExpander expander;

    /**
     * Returns an intent to prompt the PlaylistManager to load a playlist file, with no limit
     * on the age of the saved playlist.
     * @param context The context to be used to create the intent
     * @param newPlaylistFilename The name of the file from which to load the playlist
     * @return A new intent.
     */
    static Intent newLoadIntent (Context context, String newPlaylistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611630333_dca79707bb_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, newPlaylistFilename);
        // A max age of 0 turns off the staleness check, because only a positive maxAge is tested.
        // An intent without this extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(PLAYLIST_LOAD_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Create the service.
     */
    public Audioplayer_1611630333_dca79707bb_PlaylistManager () {
        super("Audioplayer_1611630333_dca79707bb_PlaylistManager");
    }

    /**
     * Loads a playlist from the saved file. If things go wrong the status is set accordingly
     * and a null value is returned to indicate 'no playlist'
     *
     * @param filename Name of the file containing the saved playlist.
     * @param maxAge If positive and the playlist was saved more than maxAge milliseconds ago
     *               (or in the future), the status is set to STALE and null is returned
     * @return Returns null if something went wrong, the loaded playlist otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null; // Start off pessimistic

        playlistStore = new PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before opening, so the age is measured from when the load
                // started and file I/O time is not counted.
                long timeNow = System.currentTimeMillis();
                playlistStore.open(this, filename);

                // Nothing is read if the loader was cancelled or failed
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // If the playlist is older than the specified age report it as stale
                    long playlistAge = timeNow - playlistStore.timestamp;
                    // For example, with maxAge 86400000 a playlist saved 90000000 ms ago is STALE.
                    // A negative age means the saved time is ahead of the clock, and that is also
                    // STALE.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        // Read in the playlist items
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent checks for
                        // cancellation, so it is told even when the load is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        // Give the caller 'no playlist' if something went wrong
        return playlist;
    }

    private static final String PREFS_NAME =
        "com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager";

    /**
     * Read the status last written to the shared preferences
     * @param context Context used to open the shared preferences
     * @return The stored status, or UNKNOWN if none has been stored
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Status comes from preferences rather than the field, so no service instance is needed. A
        // service that stopped mid-operation leaves its last in-progress status stored.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Receivers match broadcasts by this prefix plus a suffix, for example
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_ROOT + ".";
    }

    /**
     * Process-wide static. It is the source for EXPAND and the playlist written by SAVE.
     */
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    static void setPlaylist(Playlist playlist) {
        setCurrentPlaylist(playlist);
    }

    private void savePlaylist (final Playlist playlist, final String filename) {
        boolean success = false;

        // A null playlist or a null or empty filename skips the save and goes straight to
        // ERROR_SAVING. The error broadcast then carries the filename only if it is not null.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new PlaylistLoader(playlist);

            if (null == playlistStore) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                success = true;
            } catch (IOException ex) {
                // Failure is reported below
                ex.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;
        // The field is set before the preferences, and callers set the status before broadcasting,
        // so receivers and pollers see the new value.
        writeStatus("STATUS", newStatus);
    }

    /**
     * Send a message saying that we have just saved the playlist
     * @param filename The name of the file we have just saved
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ROOT + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Write a status to the shared preferences so that clients can poll for it.
     * @param key The preference key to write
     * @param status The status to write out
     */
    private void writeStatus (String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ROOT + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(PLAYLIST_FILENAME, filename);
        }

        if (null != playlistId) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Run the loader in the intent thread. Only one intent is handled at a time, so requests
     * to load and then expand are run in FIFO order
     * @param intent Contains the intent to run
     */
    @Override
    protected void onHandleIntent (Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            Playlist newPlaylist = null;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // Default maximum age is one day
                long maxAge = intent.getLongExtra(PLAYLIST_LOAD_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if (null != filename && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAge);

                    // A load counts as cancelled if the flag is set, or if the loader's state was
                    // set to CANCELLED from the main thread. An expander left over from an earlier
                    // EXPAND that was cancelled also counts. When cancelled, the loaded playlist
                    // is discarded and CANCELLED_LOADING overwrites the status loadPlaylist set.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (null != newPlaylist) {
                            if (null != newPlaylist) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_ROOT + ".broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only after the cancellation check, so a
                                // cancelled load keeps the previous playlist.
                                currentPlaylist = newPlaylist;

                                broadcast.putExtra(PLAYLIST_FILENAME, filename);
                                broadcast.putExtra(PLAYLIST_ID, newPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // No playlist was loaded, e.g. the file is stale or missing
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_ROOT + ".broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. It is still LOADING if the loader failed or was
                            // cancelled without throwing.
                            broadcast.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
                            broadcast.putExtra(PLAYLIST_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Something went wrong. Let the client know
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if ((ACTION_ROOT + ".action.EXPAND").equals(action)) {
                // This is an expand intent. Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;
                String playlistId = null;

                // The static field is copied to a local, so a later setCurrentPlaylist cannot swap
                // the source during expansion.
                Playlist sourcePlaylist = currentPlaylist;

                if (null != sourcePlaylist) {
                    playlistId = sourcePlaylist.id;

                    int filesId = intent.getIntExtra(INTENT_PLAYLIST_FILES_RESID, 0);
                    int titlesId = intent.getIntExtra(INTENT_PLAYLIST_TITLES_RESID, 0);
                    int descriptionsId = intent.getIntExtra(INTENT_PLAYLIST_DESCRIPTIONS_RESID, 0);
                    int trackTypesId = intent.getIntExtra(INTENT_PLAYLIST_TYPES_RESID, 0);

                    String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                    // A save needs the extra set to true and a non-empty filename. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(INTENT_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (null != sourcePlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                expander.description = sourcePlaylist.description;
                                expander.album = sourcePlaylist.album;
                                expander.artist = sourcePlaylist.artist;
                                expander.artworkUrl = sourcePlaylist.artworkUrl;

                                expanded = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expansion returns early. currentPlaylist is not replaced,
                    // nothing is saved, and no EXPANDED broadcast is sent.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (null != expanded) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_ROOT + ".broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before broadcasting, so a receiver
                            // calling getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = expanded;
                            broadcast.putExtra(PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }

                    }

                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Something went wrong. Broadcast what
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((ACTION_ROOT + ".action.SAVE").equals(action)) {
                // This is a Save playlist action. Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                // This saves whichever playlist is current when the intent is handled, which may
                // be one replaced by an earlier EXPAND.
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME));

            } else if ((ACTION_ROOT + ".action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand

            }
        }
    }

    /**
     * Run when the service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any broadcast. onCreate runs before onStartCommand, so it is.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when any intent is received
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handle cancel intent
        if (intent != null &&
                (ACTION_ROOT + ".action.CANCEL").equals(intent.getAction())) {

            // This runs on the main thread, so it can reach a load or expand that is busy on the
            // worker thread. The CANCEL intent is still queued by super.onStartCommand and does
            // nothing in onHandleIntent.
            cancelled = true;

            // Make a good attempt to cancel the current operation
            if (null != playlistStore) {
                playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which again cancels any loader or expander that is
            // still running.
            stopSelf();

        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels any load or expand that is still running.
     */
    @Override
    public void onDestroy() {
        // Make a good attempt to cancel the current operation. The caller will have to run another
        // command to restart the operation. A save is left to complete.
        if (status != PlaylistStatus.SAVING && null !=  playlistStore &&
                (playlistStore.isPending() || playlistStore.isRunning() ))
        {
            playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
        }

        // Ditto. Force any active playlist expander to stop
        if (null !=  expander && ( expander.isExpanding() ||  expander.isPending() )) {
            // The expander is only cancelled while it is pending or expanding. A finished one is
            // left as it is.
            expander.cancel();
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Playlist getPlaylist() {
        return getCurrentPlaylist();
    }

    /**
     * Determines if we are currently expanding any playlist
     * @param context Provides context for the status string
     * @return True when the stored status is EXPANDING
     */
    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if we are currently loading any playlist
     * @param context Provides context for the status string
     * @return True when the loader is busy.
     */
    static boolean isLoading (ContextWrapper context) {
        // If we are expanding we are also loading. Just return true
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if we are currently saving any playlist
     * @param context Provides context for the status string
     * @return True when the stored status is SAVING or EXPANDING
     */
    static boolean isSaving( ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
