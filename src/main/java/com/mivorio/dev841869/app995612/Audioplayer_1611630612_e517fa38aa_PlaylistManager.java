/*
 * Loads, expands and saves a playlist as an IntentService, handling queued intents one at a time
 * on its worker thread, while cancel intents are caught earlier in onStartCommand on the main
 * thread. The resulting playlist is kept in a static field: load and expand replace it, and expand
 * and save read it. Each step records its status both in a field and in private shared
 * preferences, so the static readStatus/isLoading/isSaving helpers can query it from other
 * components. Outcomes are reported as local broadcasts whose actions build on the action prefix.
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

public class Audioplayer_1611630612_e517fa38aa_PlaylistManager extends IntentService {

    /*****************

     Action names

     ******************/

    private static final String ACTION_PREFIX = "com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.";

    /** Intent action (Intent name) to tell the IntentService to open a local file and load a playlist into memory. */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** Intent action (Intent name) to tell the IntentService to expand the current playlist with the tracks from string array resources. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** Intent action (Intent name) to tell the IntentService to save the current playlist as it is to a local file. */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** Intent action (Intent name) to tell the IntentService to cancel the current playlist load or expand task. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev841869.app995612.PlaylistManager.extra.";

    /** String value of the name of the file to load or save. */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** Maximum age in milliseconds of a loaded playlist; zero or less accepts any age. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** If true, the playlist is saved after expanding is complete. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /** Playlist ID of the broadcast. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /** Resource ID for the string array of filenames from a playlist. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /** Resource ID for the string array of track titles from a playlist. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /** Resource ID for the string array of track descriptions from a playlist. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** Resource ID for the string array of track types from a playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** Status of the current operation. */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Sent when a load was not cancelled but produced no playlist; it carries the status
     * loadPlaylist left behind (for example STALE or NOT_FOUND) and the filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Carries the status field, plus the filename or playlist id only when the caller passed a
     * non-null one.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it outlives each service instance and is shared with
     * getCurrentPlaylist/setCurrentPlaylist; expand and save only work once something has set it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) marks it cancelled while the
     * worker thread uses it; it is replaced on every load and every save.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from the main thread by a cancel intent and checked by the worker before and after long
     * steps.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last status written by setStatus; broadcasts read this field, not the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1611630612_e517fa38aa_PlaylistManager() {
        super("Audioplayer_1611630612_e517fa38aa_PlaylistManager");
    }

    /**
     * Reads the value saveStatus writes to the same preferences file and key; it returns UNKNOWN
     * when the key is absent. A stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", s.name()));
        }

        return s;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving, so either question returns true for the whole
     * expansion, including its optional save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onStartCommand or onHandleIntent, so every
        // broadcast below has a broadcaster.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still in progress is marked cancelled, but not while the status is SAVING, so a
        // write in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isRunning() || playlistIo.isPending()))
            playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handled here on the main thread because onHandleIntent would only see the cancel after
        // the current job ends. The cancel intent still goes to super and is queued, where
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null)
                playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        // super hands the intent to the worker thread's queue, which later calls onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                Playlist playlist;

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // createLoadIntent sends 0, which accepts any age.
                final long timeToLive = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A missing or empty filename ends with ERROR_LOADING; broadcastError then leaves
                // out the filename extra if it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    playlist = loadPlaylist(filename, timeToLive);
                    // Cancellation can arrive from the main thread during the load, so it is
                    // checked afterwards and takes precedence over any result.
                    if (cancelled || ((playlistIo != null) && playlistIo.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {

                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(i);
                    }
                    else {

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(i);
                        }
                    }

                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local variable so that a concurrent setCurrentPlaylist cannot change
                // the input partway through the expansion.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String inputPlaylistId = inputPlaylist.id;
                    Playlist outputPlaylist = null;
                    // All four ids must name string arrays; getStringArray throws
                    // Resources.NotFoundException for an id with no such array, including the
                    // default 0.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty name and a true flag. A null name still sets save
                    // to true; savePlaylist then rejects it and sends ERROR_SAVING after the
                    // EXPANDED broadcast.
                    final boolean save = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander takes the input's id and title, and the remaining
                            // metadata is copied onto it before addTracks builds the output
                            // playlist.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(typesId);

                                expander.author = inputPlaylist.author;
                                expander.imageUrl = inputPlaylist.imageUrl;
                                expander.description = inputPlaylist.description;
                                expander.link = inputPlaylist.link;
                                outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancel during addTracks wins over any output, so a partly built playlist
                    // is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                    else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before listeners get the
                        // broadcast and before the shared field is replaced.
                        AudioService.onPlaylistExpanded(outputPlaylist);

                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = outputPlaylist;

                        i.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                        broadcaster.sendBroadcast(i);

                        // The save runs after the EXPANDED broadcast, so listeners receive
                        // EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (save) {
                            savePlaylist(outputPlaylist, outputFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; a null current
                // playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the age check
     * passes. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING if the loader reports failure without an exception.
     */
    private Playlist loadPlaylist(final String filename, final long timeToLive) {

        Playlist result = null;

        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The start time is taken before loading, so the time spent reading the file does
                // not count toward the playlist's age.
                long startTime = System.currentTimeMillis();

                playlistIo.load(this, filename);

                if (playlistIo.isCancelled() || playlistIo.hasFailed()) {

                    // Loading was cancelled or failed: no playlist is returned.
                }
                else {
                    // For example, with the default maximum of 86,400,000 ms and an age of
                    // 90,000,000 ms, the result is STALE and null is returned; a negative age,
                    // meaning a timestamp in the future, is also STALE.
                    final long playlistAge = startTime - playlistIo.timestamp;

                    // A positive maximum age rejects playlists that are too old or dated in the future.
                    if ((timeToLive > 0) && ((playlistAge < 0) || (playlistAge > timeToLive))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Runs on the worker thread, before onHandleIntent publishes the playlist
                        // or broadcasts.
                        AudioService.onPlaylistLoaded(result);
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
     * Keeps the field and the stored preference in step, so broadcasts and readStatus report the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus on another thread sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Each path ends in exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with
     * ERROR_SAVING when the playlist or filename is missing or the write throws. Replacing
     * playlistIo also changes what a later cancel or onDestroy acts on.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistIo = new Playlist.PlaylistLoader(playlist);

            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * The maximum age of 0 turns off the staleness check, so a file of any age loads; pass the
     * intent to startService to run it.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(context, Audioplayer_1611630612_e517fa38aa_PlaylistManager.class);

        i.setAction(ACTION_LOAD);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that expand and save use, without a load.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
}
