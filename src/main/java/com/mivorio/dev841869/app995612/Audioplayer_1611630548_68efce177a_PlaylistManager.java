/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It reports each
 * outcome through local broadcasts and mirrors every status change into SharedPreferences so other
 * components can poll it. LOAD reads a file through a PlaylistLoader and publishes it as the
 * shared static current playlist. EXPAND rebuilds that current playlist with tracks taken from
 * string-array resources and can chain into a save. SAVE writes the current playlist to a file.
 * CANCEL is acted on in onStartCommand, on the main thread, by flagging the loader and expander
 * the worker is using.
 */
package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611630548_68efce177a_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields below are written on the worker thread and read or changed on the main
     * thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by CANCEL, this stays true for the rest of this service instance. Any later LOAD or
     * EXPAND in the same instance then ends as a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by all instances and outlives the service. It is replaced after each
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audioplayer_1611630548_68efce177a_PlaylistManager() {
        super("Audioplayer_1611630548_68efce177a_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.action.LOAD", null, context, Audioplayer_1611630548_68efce177a_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 disables the staleness check, so a load started from this intent
        // accepts a file of any age.
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the open is cancelled or fails, when the file is stale, or when it cannot
     * be read. On a cancelled or failed open the status is left unchanged, as whatever the caller
     * set, usually LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return playlist;
                }
                // For example, with the default maximum age of 86,400,000 ms and a file stamped
                // two days ago, age is 172,800,000. That is above the maximum, so the status
                // becomes STALE and null is returned.
                long age = now - this.loader.timestamp;
                // A positive maximum age marks older (or future-dated) files as stale.
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    playlist = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // This callback runs before onHandleIntent sends PLAYLIST_LOADED and before
                    // the playlist becomes the current one.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }

                this.setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by writeStatus, defaulting to UNKNOWN when the key is absent.
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null file name or an empty file name skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. An IOException from the loader reaches the same
     * ending.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Every status change goes both to the field, which is used in broadcast extras, and to
     * preferences, which readStatus uses from other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.writeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }

    }

    /**
     * The STATUS extra comes from the current field, so callers set the failure status before
     * calling this. Either identifier is omitted when null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Also returns true while the status is EXPANDING.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight save is left alone. Otherwise a running or pending loader is marked
        // CANCELLED by setting its state field directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Statuses move through LOADING, then FRESH, STALE, NOT_FOUND or ERROR_LOADING from
            // loadPlaylist. CANCELLED_LOADING or ERROR_LOADING can be set here.
            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than one day count as stale. Only
                // createLoadIntent supplies 0 to turn the check off.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation can come from three places: the service flag, the loader's own
                    // state, or a leftover cancelled expander from an earlier EXPAND in this
                    // instance. Any one of them turns the result into CANCELLED_LOADING, even when
                    // a playlist was read.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains why nothing was loaded, for example STALE or
                            // NOT_FOUND. It stays LOADING when the loader failed without throwing.
                            notLoadedIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                            return;
                        }

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }

                        return;
                    }

                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }

                // Reached only for a null or empty FILENAME extra.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }

            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist current;
                // Expanding needs a playlist loaded earlier in the process. Without one, the
                // request ends with ERROR_EXPANDING and no identifiers.
                if ((current = getCurrentPlaylist()) != null) {
                    String playlistId = current.id;
                    // Missing resource extras default to 0, which Resources.getStringArray rejects
                    // with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME");
                    // A null FILENAME still passes this test. In that case savePlaylist ends in
                    // ERROR_SAVING after the expansion has been published.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    Resources resources;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    } else if (current != null && (resources = this.getResources()) != null) {
                        // The new expander keeps the current id and title. The metadata fields
                        // copied below carry over the rest, so only the track list changes.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander builder = this.expander;
                            builder.artist = current.artist;
                            builder.coverUrl = current.coverUrl;
                            builder.album = current.album;
                            builder.description = current.description;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked after building, because a CANCEL can set this while addTracks or
                    // build is running. A cancelled expander wins over a built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The service callback runs before the current playlist is replaced and
                        // before PLAYLIST_EXPANDED goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            expandedIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs synchronously on this worker thread after the EXPANDED
                        // broadcast, so the status moves from EXPANDED to SAVING to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }

                    return;
                }

                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist or FILENAME extra makes savePlaylist report ERROR_SAVING
                // with an error broadcast.
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630548_68efce177a.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stops the service so onDestroy runs. The CANCEL intent is still handed to super
                // and queued, and onHandleIntent then ignores it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
