package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist loading, expansion and saving in a background thread. The PlaylistLoader reads a Playlist from
 * a file (or writes one to it), and the PlaylistExpander turns that Playlist into another one built from the
 * track resources passed with the EXPAND intent.
 * @see com.mivorio.dev841869.app995612.Playlist
 */
public class Audioplayer_1611630096_06519b1220_PlaylistManager extends IntentService {
    
    
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy, so
     * it is volatile. Each load or save replaces the loader, so a cancel reaches only the latest
     * one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Prefix of the actions and broadcasts of this service
    private static final String PREFIX = "com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.";
    // Prefix of the intent extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev841869.app995612.PlaylistManager.extra.";
    private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // SharedPreferences file for status variables (used by the "read status" methods)
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_KEY = "com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager";

    // Actions for the intents used by clients of this IntentService
    private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
    private static final String LOAD_ACTION = PREFIX + "action.LOAD";
    private static final String SAVE_ACTION = PREFIX + "action.SAVE";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    // SharedPreferences key strings (used by the "read status" methods)
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the value that setStatus writes to shared preferences. The static is* methods read
     * the preferences copy, so they work without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives the service instance. EXPAND and SAVE use whatever the last LOAD,
     * EXPAND or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1611630096_06519b1220_PlaylistManager() {
        super("Audioplayer_1611630096_06519b1220_PlaylistManager");
    }

    /**
     * Helper method to create a load Intent. A max age of 0 loads the playlist regardless of the file's age.
     * @param context the Context this method runs within (usually the Activity or Application object)
     * @param filename name of the file that stores the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1611630096_06519b1220_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 accepts a file of any age. Without this extra, onHandleIntent would fall
        // back to 24 hours.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Loads the PlaylistManager status variable from the internal shared preferences file.
     * @return the PlaylistManager's current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_KEY, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_PREF_KEY)) {
            // Enum.valueOf throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Determines if the PlaylistManager is currently expanding a playlist
     * @param context context this method runs within (usually the Activity or Application object)
     * @return true if the PlaylistManager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // The stored status outlives the service, so this reports the last recorded state, not
        // whether work is running right now.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the PlaylistManager is currently loading a playlist
     * @param context context this method runs within (usually the Activity or Application object)
     * @return true if the PlaylistManager is loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the PlaylistManager is currently saving a playlist
     * @param context context this method runs within (usually the Activity or Application object)
     * @return true if the PlaylistManager is saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING counts as saving because an EXPAND intent may save its result afterwards.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the BroadcastReceiver actions prefix
     * @return the BroadcastReceiver actions prefix
     */
    public static String getPrefix() {
        return PREFIX;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is stopped. Cancels a running PlaylistLoader (unless a playlist is being saved) and a
     * running PlaylistExpander.
     */
    @Override
    public void onDestroy() {
        // A write in progress is not cancelled here, so it can finish after the service stops.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the intents sent to this service. The following describes what this method expects to find on the
     * received intents:
     *<code>
     * LOAD_ACTION         construct intents with createLoadIntent, required parameters: FILENAME_EXTRA (String)
     * EXPAND_ACTION       expands the current playlist with the string array resources given by the *_RES_ID_EXTRA
     *                     parameters; saves it afterwards if SAVE_AFTER_EXPANDING_EXTRA is set
     * SAVE_ACTION         requires FILENAME_EXTRA (String)
     * CANCEL_ACTION       no parameters required
     *</code>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) { // LOAD
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. This default applies
                // only when the extra is absent; createLoadIntent always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000); // default is 24 hours
                // A null or empty filename gives ERROR_LOADING. The error broadcast then carries
                // the empty name, or no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist;
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel checks come before the null check, so a cancelled load reports
                    // CANCELLED_LOADING and not PLAYLIST_NOT_LOADED. A cancel during an earlier
                    // EXPAND also marks this load cancelled, because playlistExpander persists.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        // Playlist was unable to be loaded
                        Intent broadcast = new Intent();
                        // A null playlist covers NOT_FOUND, STALE and ERROR_LOADING. A reader
                        // failure leaves the status at LOADING. STATUS_EXTRA tells receivers which
                        // case happened.
                        broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(STATUS_EXTRA, status.name());
                        broadcast.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers that call getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(FILENAME_EXTRA, filename);
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }

            } else if (EXPAND_ACTION.equals(action)) {  // EXPAND
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local because the static field can be replaced through
                // setCurrentPlaylist.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    Playlist playlist = null;
                    String playlistID = basePlaylist.id;
                    String[] filenames = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypesArr = null;

                    // The resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find. All four extras must
                    // therefore be set.
                    int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Only the empty string is excluded here. A null filename with
                    // SAVE_AFTER_EXPANDING set still reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylist.id);
                        return;

                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                filenames = res.getStringArray(filesResID);
                                titles = res.getStringArray(titlesResID);
                                descriptions = res.getStringArray(descriptionsResID);
                                trackTypesArr = res.getStringArray(trackTypesResID);

                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.author = basePlaylist.author;
                                expander.link = basePlaylist.link;
                                playlist = expander
                                        .expand(filenames, titles, descriptions, trackTypesArr)
                                        .getPlaylist();
                            }
                        }
                    }

                    // This is checked even when expand returned a playlist, so a cancel during
                    // expansion wins over the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistID);

                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                // Notify listeners of the expanded playlist
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }

                            // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                            // first and then SAVED or an error.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistID);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (SAVE_ACTION.equals(action)) {  // SAVE
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (CANCEL_ACTION.equals(action)) {  // CANCEL
                // handled in onStartCommand
            }
        }
    }

    /**
     * Handles CANCEL actions as soon as they arrive instead of queuing them for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {  // CANCEL
                // This runs on the main thread before the intent is queued, so a cancel takes
                // effect while an earlier intent is still being handled.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued here.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns null when the read is cancelled, fails, or finds the file missing or stale. The
     * status is set in each case except a plain reader failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // The time is taken before reading, so the measured age does not include the read
            // time.
            long startLoad = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // a max age of 0 or less accepts files of any age
                long fileAge = startLoad - playlistLoader.timestamp;
                if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                    playlist = playlistLoader.createPlaylist(this);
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

        return playlist;
    }

    /**
     * Keeps the field and the preferences in step. commit() writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_KEY, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * STATUS_EXTRA carries the status at sending time, so callers set the status before calling
     * this.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader makes a later CANCEL target this writer, while onDestroy skips it
        // as long as the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            // SAVED is set only after save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
