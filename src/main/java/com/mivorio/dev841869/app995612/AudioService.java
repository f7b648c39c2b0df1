/*
 * A PLAY intent leads through play and playTrack to startTrack, which builds a fresh MediaPlayer
 * for each track and prepares it asynchronously; PlayerListener then starts it, advances on
 * completion and stops on error. Every state change goes through setState, which mirrors the state
 * into the held playlist and broadcasts it, so screens follow the player by broadcasts and by
 * reading the bound service. A PLAY for a playlist not yet held is parked until a playlist manager
 * reports through the static onPlaylistLoaded. All player work runs on the main thread.
 */
package com.mivorio.dev841869.app995612;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: a bundled asset, the cached copy of a remote
 * file, or else the remote URL itself (streaming). The screens start it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions, bind it to read its state, and hear of changes through local
 * broadcasts. It keeps playing after the last screen unbinds.
 */
public class AudioService extends Service {

    /** What the player is doing. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The cache file whose map the cache service registers. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Actions, extras and broadcasts all share this prefix; screens get the action strings through
     * the getters at the end.
     */
    private static final String PREFIX = "com.mivorio.dev841869.app995612.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The running service, which the playlist managers' static hooks reach. */
    private static volatile AudioService instance;

    /**
     * Where playback starts when resume-on-prepare is on, in ms. Each screen writes it under its
     * own name, and only ever zeroes it; resumePosition is the one read.
     */
    public int resumePosition;
    public int playIndex;
    public int errorCode;
    public int retryCount;
    public int startPosition;
    public int playlistIndex;

    /**
     * One listener object serves every player this service creates.
     */
    private final PlayerListener listener = new PlayerListener();
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Starts as Stopped; only setState changes it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The track loaded in the player, null when stopped. */
    private AudioItem currentItem;
    /**
     * Set by startTrack and cleared by releasePlayer.
     */
    private boolean streaming;
    private boolean resumeOnPrepare;
    /** Id of the playlist that a PLAY waits for, null when none waits, and the track to play. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** The asset path of a bundled track: the playlist's folder, if any, then the name. */
    static String assetPath(String folder, String uri) {
        // Example: folder "tours" and uri "a.mp3" give "tours/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return (folder == null || folder.isEmpty()) ? uri : folder + "/" + uri;
    }

    /** The file of a track that the audio cache holds ready, or null. */
    static String cachedFile(AudioItem item) {
        // A null cache, as before any map is registered, means no cached copy, so the track
        // streams.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // isReady reads through getItem, so this check also makes the entry the most recently used
        // in the cache.
        if (cache == null || !cache.isReady(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        // The map may still list a file that is gone; the track then streams.
        return new File(path).exists() ? path : null;
    }

    /**
     * A playlist manager has loaded a playlist (on its worker thread). A PLAY that waits for this
     * playlist now plays its track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local and the work posted to the main thread, where all other player
        // state is touched; this method is called on a worker thread.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * A playlist manager has expanded a playlist; the argument is the expanded one. The service
     * keeps its list: the screens hand the expanded one over themselves.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set last, once handler and broadcastManager exist, because onPlaylistLoaded uses the
        // handler.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored while preparing, paused or stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false the player is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY: a killed service is not recreated to redeliver a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so a newer instance that already set it is not
        // erased.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY: the track at TRACK_INDEX of the playlist held. The PLAY of a finished download names
     * its playlist; when that is not the one held, the playlist manager is asked to load it, and
     * the track plays once it has (playlistLoaded).
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // Any earlier waiting PLAY is dropped, so only the latest one plays when its playlist
        // arrives.
        pendingPlaylistId = null;
        // Example: playlist "a" is held and the PLAY names "b": "b" and the index are parked, the
        // load intent is sent, and nothing plays until playlistLoaded gets "b". A PLAY naming "a",
        // or none, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent, a PLAY for another playlist is dropped.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                    // A cancelled load intent means the playlist will not come, so nothing is left
                    // waiting.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        playTrack(index);
    }

    private void playlistLoaded(Playlist loaded) {
        // Loads of other playlists, or loads while no PLAY waits, are ignored.
        if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            playTrack(pendingTrackIndex);
        }
    }

    /**
     * Plays the track at index (the first when index is not valid). The track already loaded goes
     * on, or resumes when paused.
     */
    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An out-of-range index falls back to the first track, for example index 5 in a
        // three-track playlist plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);

        // Set even when the track already plays, so the playlist shows it as current.
        playlist.setCurrentIndex(index);
        // Only the same, loaded track skips a restart: paused resumes, while playing or preparing
        // carry on untouched.
        if (state != PlaybackState.Stopped && item.isSameItem(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(item);
    }

    /** Loads the track into a new player and prepares it; onPrepared starts it. */
    private void startTrack(AudioItem item) {
        // releasePlayer clears currentItem and streaming, so both are set after it.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        try {
            // Looked up once; the result both picks the data source and sets streaming.
            String cached = item.isAsset() ? null : cachedFile(item);

            if (item.isAsset()) {
                // The held playlist supplies the folder; every path into startTrack has a non-null
                // playlist.
                AssetFileDescriptor asset = getAssets().openFd(assetPath(playlist.folder, item.uri));
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                    asset.close();
                }
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                player.setDataSource(item.uri);
            }
            streaming = !item.isAsset() && cached == null;
        } catch (IOException e) {
            fail();
            return;
        }
        // Screens hear TRACK_CHANGED, then the Preparing state, then the new text, all before
        // preparation starts; onPrepared later moves to Playing.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
        player.prepareAsync();
    }

    private void stop() {
        // A second stop sends no further STATE_CHANGED.
        if (state != PlaybackState.Stopped) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    /** The track cannot be played: stop and report it. */
    private void fail() {
        // The message is built before releasePlayer, which clears currentItem and with it the
        // text.
        String message = getString(R.string.audio_error_playback, getNowPlayingText());

        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(error);
    }

    private void releasePlayer() {
        // Does not change state; each caller sets the state it needs.
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The held playlist's playerState always mirrors the service's state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The player's callbacks, on the main thread. */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // resumePosition is not reset here, so while the flag is on every prepared track
            // starts there; for example 30000 starts playback at 30 s.
            if (resumeOnPrepare && resumePosition > 0) {
                mp.seekTo(resumePosition);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }

        /** The track finished: on to the next by the playlist's repeat and shuffle rules. */
        @Override
        public void onCompletion(MediaPlayer mp) {
            // AUTOMATIC lets the playlist apply its repeat and shuffle rules; when it gives no
            // next track, playback stops.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
                startTrack(playlist.getCurrentItem());
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
            // after it.
            return true;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands a playlist over; it then shows what the player does. The track playing goes on. */
    public void setPlaylist(Playlist newPlaylist) {
        // The playlist let go is marked Stopped so it no longer shows the player's state; the
        // player itself is untouched.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public PlaybackState getPlaybackState() {
        return getState();
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return isStopped();
    }

    public boolean isStarting() {
        return isStopped();
    }

    /** True while the track comes from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True when a track is loaded and prepared, so that its duration and position are known. */
    public boolean hasTrack() {
        // Preparing does not count: duration and position are only asked of a prepared player.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isTrackLoaded() {
        return hasTrack();
    }

    public boolean hasCurrentTrack() {
        return hasTrack();
    }

    /** In ms, -1 without a track. */
    public int getDuration() {
        // Guarded because player is null when stopped.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In ms, -1 without a track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getPosition() {
        return getCurrentPosition();
    }

    /** Seeks the loaded track and reports the new position; does nothing without a track. */
    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            // The broadcast carries the requested position, not one read back from the player.
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    /** The title of the track loaded (its uri when it has none), "" without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && !currentItem.title.isEmpty()) ? currentItem.title : currentItem.uri;
    }

    public String getTrackTitle() {
        return getNowPlayingText();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a track that is prepared starts at resumePosition. */
    public void setResumeOnPrepare(boolean resume) {
        // Read in onPrepared, so it affects the next prepared track; a track already playing is
        // not moved.
        resumeOnPrepare = resume;
    }

    public void setResumeOnChange(boolean resume) {
        setResumeOnPrepare(resume);
    }

    public void setAutoResume(boolean resume) {
        setResumeOnPrepare(resume);
    }

    public void setResumeFlag(boolean resume) {
        setResumeOnPrepare(resume);
    }

    public void setPendingStart(boolean resume) {
        setResumeOnPrepare(resume);
    }

    public void setRestorePosition(boolean resume) {
        setResumeOnPrepare(resume);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getPrevAction() {
        return getPreviousAction();
    }
}
