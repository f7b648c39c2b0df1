/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to AudioService for playback
 * and to AudioCacheService for downloads, and mirrors their state in a seek bar, play and pause
 * buttons, a title line and a track list. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters them. A
 * playlist is either built straight from resource arrays in onCreate or produced by the playlist
 * manager service, whose broadcasts reach PlaylistManagerReceiver; that receiver hands the result
 * to AudioService through syncServicePlaylist and redraws the list. Commands go to AudioService as
 * intents, and its state broadcasts come back through AudioServiceReceiver, which updates the
 * controls and starts a CacheSyncTask to bring the cache states in line; shuffle and repeat modes
 * are kept in shared preferences and pushed into both the local and the service playlist.
 */
package com.mivorio.dev841869.app995612;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport and mode buttons, and through the
 * two PlaylistAdapter interfaces it receives row clicks and builds each row's context menu.
 */
public class Audioplayer_1611630333_dca79707bb extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
    /**
     * PLAYLIST_MODE and REPEAT_MODE are keys in the preferences file returned by getPrefs, and
     * they hold enum names that are read back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE are written to getPreferences(MODE_PRIVATE),
     * which is a different file from the one getPrefs opens, so the scroll position and the saved
     * mode settings live apart.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Used only as the name of the shared preferences file in getPrefs; its value is not this
     * class's name, so renaming the class does not move the stored shuffle and repeat modes.
     */
    private static final String THIS_ACTIVITY_CLASS_NAME = "com.mivorio.dev841869.app995612.AudioActivity";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Keys for onSaveInstanceState; onCreate reads the same keys back, so a key changed on one
     * side must be changed on the other or the state is lost on rotation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to finish a
     * ringtone, notification or alarm request that was held in the pending fields.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes that also serve as the sound type passed to setAsSound and kept in
     * pendingRingtoneType, so onRequestPermissionsResult can map a code straight back to a
     * RingtoneManager type; for example code 3 leads to TYPE_ALARM.
     */
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    /**
     * Context menu group ids; onCreateTrackContextMenu stores the row position as each entry's
     * item id, so onContextItemSelected gets the action from the group and the row from the item
     * id.
     */
    private static final int C_TRACK_INFO = 6;
    private static final int C_RINGTONE = 1;
    private static final int C_NOTIFICATION = 2;
    private static final int C_ALARM = 3;
    private static final int C_SHARE = 4;
    private static final int C_CACHE_AND_PLAY = 11;
    private static final int C_CACHE = 12;
    private static final int C_CACHE_CLEAR = 13;
    private static final int C_PLAY = 14;
    private static final int C_RESUME = 15;
    private static final int C_PAUSE = 16;
    private static final int C_STOP = 17;
    private static final int C_RESTART = 18;
    private static final int C_UNCACHE = 19;

    private static boolean isInCache = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use checks
     * it for null because commands can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between the cache connection's onServiceConnected and either its
     * onServiceDisconnected or the unbind in onStop; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The CacheSyncTask most recently started by AudioServiceReceiver; onStop cancels it so the
     * task stops walking the playlist once the screen is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text for the track info dialog; fillTrackInfo or a
     * TrackInfoTask listener fills them, onPrepareDialog renders them, and onSaveInstanceState
     * keeps them across recreation so the dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched; non-null while the progress dialog is up and a
     * task is running, saved in the bundle so onCreate treats the info as still showing.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item uri by isNewLastBad7Html and carried across recreation through the
     * bundle; volatile because metadata tasks may look at it off the main thread.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist is produced by the playlist manager service instead of being built in
     * place; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupAdapter or service connection plays track 0 if the service is free;
     * onCreate sets it false.
     */
    private boolean pendingRefresh;
    /**
     * Set true when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a refresh animation request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear it
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist; onServiceConnected may replace it with the service's own instance
     * when isSameAs matches, so later changes go straight into the playing list.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads it from AppInfo.getAppNameId.
     */
    int appId = -1;
    /**
     * pendingRingtoneType and pendingItemPosition carry a set-as-sound request across the
     * permission prompt and the write-settings screen; -1 in either means nothing is pending, and
     * every exit path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, with its text replaced for each message.
     */
    private Toast toast = null;
    /**
     * Start as a white with 0xDF alpha; applyTheme replaces both from the toolbar theme or the
     * swatch text color, and secondaryColor becomes a dimmed form of primaryColor.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is true once the connection arrives; bindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind a second time while the first
     * bind is pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which context menu entries are added and whether their handlers act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is shown as an always-visible action with an icon; otherwise it is
     * removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Flipped by the blink runnable on each tick, so the time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main looper; metadata callbacks use it to run
     * dialog work on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected or setupAdapter sees it first with both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the null checks below cover
            // a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation so the controls first show whatever the
            // service is already doing.
            updateAudioUi();

            // Restarts the blinking time label when this playlist is loaded in the service but
            // paused, since a fresh activity has no blink running.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Both sides must exist; if the service already has a non-empty playlist it is adopted
            // only when isSameAs matches, otherwise the service keeps its own, and a service with
            // no playlist receives this one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service owns this playlist. Use it instead of our local copy.
                        playlist = servicePlaylist;
                        // Each hand-over resets the retry count and the resume flag so the service
                        // starts the taken-over list without earlier retry or resume state.
                        audioService.retryCount = 0;
                        audioService.setResumeFlag(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has a null or empty playlist. We'll use ours to start.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeFlag(false);
                }
                // An explicit AutoPlayTrack wins over pendingRefresh; both are cleared here so a
                // later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Runs after the reconciliation, so the icons reflect modes that may now come from the
            // service when no preference file is available.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is reached the same way as the audio service, through the binder's
            // serviceReference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Selects the cache data file first, then asks the service to load this screen's own
            // cache file by name, so the download states the list shows belong to this playlist.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audioplayer_1611630333_dca79707bb_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost connection also drops cacheBinding, and onStop then skips unbinding because
            // cacheBound is false.
            cacheBinding = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // Does nothing until the time label has been looked up, so starting the blink
                    // before the layout is ready has no effect.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service once a second while audio plays, updating the seek bar and the time label,
     * and reposts itself only while isPlaying holds, so a pause ends the loop until updateAudioUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar is given -1 and the
                    // label shows 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title Song with artist A, album B and genre C gives
     * "Song (A, B, C)", and with only a genre it gives "Song (C)". A remote item appends a space
     * and its uri. Without a title the uri alone is used. The result is formatted through
     * listening_to, and is empty when the text is.
     */
    private String nowPlayingText(AudioItem item) {
        String playerText = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String genreName = item.genre;
                boolean artistHasText = artistName != null && artistName.length() > 0;
                boolean albumHasText = albumName != null && albumName.length() > 0;
                boolean genreHasText = genreName != null && genreName.length() > 0;
                if (artistHasText || albumHasText || genreHasText) {
                    trackName += " (";
                    if (artistHasText) {
                        trackName = trackName + artistName;
                        if (albumHasText) {
                            trackName = trackName + ", " + albumName;
                        }
                        if (genreHasText) {
                            trackName = trackName + ", " + genreName;
                        }
                    } else {
                        if (albumHasText) {
                            trackName = trackName + albumName;
                            if (genreHasText) {
                                trackName = trackName + ", " + genreName;
                            }
                        } else {
                            if (genreHasText) {
                                trackName = trackName + genreName;
                            }
                        }
                    }
                    trackName = trackName + ")";
                }
                if (item.isRemote()) {
                    // trackName cannot be empty on this branch because the title was non-empty, so
                    // a remote item's uri follows a space; for example "Song (A)" with uri u gives
                    // "Song (A) u".
                    playerText = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
                } else {
                    playerText = trackName;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    playerText = item.uri;
                }
            }
        }
        // An empty result lets callers choose their own fallback; the share handlers then use
        // listening_to with the app name.
        return playerText.length() > 0 ? getString(R.string.listening_to, playerText) : "";
    }

    /**
     * Records the request, then either asks for the storage write permission or, if it is already
     * granted, sets the sound at once. The type doubles as the permission request code, so
     * onRequestPermissionsResult knows which sound was asked for and finishes the job from the
     * pending fields.
     */
    private void setAsSound(int type, int itemPosition) {
        pendingRingtoneType = type;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown when the platform reports that an explanation should
            // be given; OK then triggers the same permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRingtoneType at
                                        // click time, which holds the type given to setAsSound
                                        // unless another request has replaced it.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1611630333_dca79707bb.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, any other button and a dismissed dialog all drop
                                        // the pending request, so a later permission result cannot
                                        // act on a stale row.
                                        pendingRingtoneType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                            }
                        });
                // The pending fields stay set here and are cleared by the dialog, the permission
                // result or the next request.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Maps the permission code to a RingtoneManager type; for example code 1 leads to
        // TYPE_RINGTONE. An unknown type only clears the pending fields.
        switch (type) {
            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * along; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1611630333_dca79707bb_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME",
                "Audioplayer_1611630333_dca79707bb_playlist.json");
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with the stream metadata result. The task and pending item are cleared at once so the
     * progress dialog's cancel listener and onSaveInstanceState no longer see a fetch in flight;
     * the dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // for it rebuilds it and reruns onPrepareDialog, which starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // A newly shown info dialog starts scrolled to the top; only a restored dialog
                    // reuses a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewLastBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream: with metadata the title gains the current song after a
     * blank line, for example "Radio" and "Tune" give "Radio", two line separators, then "Tune",
     * and a five-line listener and bitrate block is built. Artist, album and year are always
     * emptied so values from an earlier track do not show.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        // StreamMetadata.empty() is compared by reference, so only that exact object counts as no
        // metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + nl + nl + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL shows the shuffle icon dimmed and SHUFFLE tints the current icon with the primary
     * color; any other mode falls to the dimmed icon and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * turning shuffle on, then updates the icon, saves the mode name and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled again only when isIdentical says it is not the
            // local playlist, which has already been shuffled above; otherwise the same list would
            // be shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioPlaylist.isIdentical(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so getShuffleMode sees the new value on the very next read,
        // such as the next toggle click.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu handlers pass null and so change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon, both tinted with the primary color by the filter set after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode into the service and the local playlist, updates the icon, stores the enum
     * name and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the which argument; the
     * cancel listener covers the back key and outside touches.
     */
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The incoming flag is combined with isCurrentPlaylistPlaying, so the pause button shows only
     * when the service is playing this screen's playlist; exactly one of the two buttons is made
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // If the current track is playing, we show the pause button as
        // the graphic. Otherwise, we show the play button.
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a bound cache service and a non-empty file name, then checks that the cached file
     * exists on disk; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBad7Html; while lastBad7Html is null every
     * non-null uri counts as new.
     */
    private boolean isNewLastBad7Html(String appSource) {
        return appSource != null && !appSource.equals(lastBad7Html);
    }

    /**
     * Stores the request, then explains why the app must be allowed to change system settings; OK
     * opens the system screen for this package and onActivityResult resumes the request, while
     * every other outcome clears it.
     */
    private void requestWriteSettings(int type, int itemPosition) {
        pendingRingtoneType = type;
        pendingItemPosition = itemPosition;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev841869.app995612"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the isIdentical and isSameAs checks below.
                Playlist.prepareComparison();
                // When the service's playlist is already the local one, the current index is left
                // alone; when it is neither the local list nor isSameAs the new one, the method
                // returns and the service keeps its list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Finds where the playing track sits in the new list: the service's index is
                    // trusted only when its item matches the service's current item, otherwise the
                    // current item is looked up in the new list, first by item and then by uri;
                    // for example a track at index 4 that moved to index 2 is found at 2.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem oldCurrentItem = audioService.getCurrentItem();
                        if (oldCurrentItem != null) {
                            currentIndex = newPlaylist.indexOf(oldCurrentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(oldCurrentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list is not applied, and the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the list rows show the right state for
                // the new instance.
                newPlaylist.playerState = audioService.getState();
            }
            // A service that had no playlist at all takes the new list without any index carrying.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied: the text color of the toolbar theme becomes primary,
     * or primary stays as it was if there is no toolbar theme. secondaryColor is primary dimmed
     * against the toolbar theme. Transport buttons and time labels get primary, and the shuffle
     * and repeat indicators get secondary until updateModeIndicators recolors them.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the row holds
     * an item, that it is not a live stream and, for a ringtone, that the device has telephony;
     * the first failure shows a toast and stops. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on any device; only the ringtone
                    // needs telephony.
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Moves the local cursor, takes the item from the adapter and, when both it and the service
     * exist, hands the playlist to the service and sends the play action with the index. Without
     * an adapter item or a service only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeFlag(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again and lets
            // updateAudioUi refresh the title, since one of its conditions is a null view.
            trackTitleView = null;

            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateAudioUi();
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are mapped; any other type throws
     * IllegalArgumentException, and the callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resNum;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resNum = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resNum = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resNum = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resNum);
    }

    private void setTrackTitle(String s) {
        // statusText is kept even when the view is missing, so it is saved in the bundle and
        // compared against no_track later.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Gives the manager a template playlist carrying this screen's id, saved modes and owner
     * class, then sends an EXPAND request with the resource array ids and SAVE_AFTER_EXPANDING;
     * the refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1611630333_dca79707bb_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audioplayer_1611630333_dca79707bb/playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template is passed through the manager's static setter before startService, because
        // the service reads it when it handles the request.
        Audioplayer_1611630333_dca79707bb_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1611630333_dca79707bb_track_files);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1611630333_dca79707bb_track_titles);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1611630333_dca79707bb_track_descriptions);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1611630333_dca79707bb_track_types);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME",
                "Audioplayer_1611630333_dca79707bb_playlist.json");
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position and starts playback if requested. Does nothing before onCreate has found the
     * recycler view.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1611630333_dca79707bb));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // The requested track is played only when the service is stopped, or paused on another
            // playlist, so a track this playlist already has running or paused is not restarted;
            // autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay track the method ends here unless a refresh asked for track
                // 0, which plays under the same stopped-or-paused-elsewhere test.
                if (!pendingRefresh) {
                    return;
                }
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            }
            // Reached only when a playlist and a service both exist, so a request that arrives
            // before the binding stays pending for onServiceConnected.
            pendingRefresh = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(THIS_ACTIVITY_CLASS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored preference comes first; getStoredRepeatMode returns OFF for a missing key
     * whenever the preferences exist, so the playlist, service and OFF fallbacks apply only if
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preferences, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible the manager returns NO_POSITION, which is stored as 0
            // so restoreListPosition gets a valid row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    // Player state and current index are stored next to the scroll position only
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed and sets it and the time label back to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether audio is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 changing system sounds needs this app to be allowed to write system
        // settings; older releases need no extra permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only a manager reporting PHONE_TYPE_NONE
        // rules the device out.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with the progress layout; before the options menu exists the
     * request is kept in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and any deferred request, so a menu rebuilt later does not start
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh each time. When the service holds this playlist the bar is
     * enabled, filled from the loaded track and given a seek listener; otherwise every control
     * goes back to zero, the title shows no_track, the blink stops and the list is redrawn.
     */
    private void updateAudioUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if no view is cached, no text is set or it shows
                    // no_track, so text from a NOW_PLAYING_TEXT_CHANGED or ERROR broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    // A position of -1 means none is known; the bar and label show zero.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // Durations are in the service's units and formatted by TimeFormatter; -1
                    // shows 0:00.
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Starts the once-a-second progress poll; the runnable reposts itself while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this playlist is the
                        // service's; the label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the playlist to the manager through its static setter before the SAVE request, since
     * the service reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1611630333_dca79707bb_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME",
                "Audioplayer_1611630333_dca79707bb_playlist.json");
        Audioplayer_1611630333_dca79707bb_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        // Reads both modes through the getters, so the icons follow the saved preferences first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlink() {
        // Only acts once the time label is known; it forces the label visible so a stop in the
        // hidden phase does not leave it blank.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 a recycler row gives when it has no adapter position,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses its action as the group id and the row position as the item id; the menu is
     * built only for a valid row, and the track info entry only when the row has an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(C_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a telephony device, matching the check in
            // setRingtoneFromItem.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(C_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(C_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(C_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(C_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used as the title for analytics and shown via the toolbar title set in onCreate.
        return getString(R.string.Audioplayer_1611630333_dca79707bb_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper whether the parent can be reached with the "material"
        // argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission re-enters setAsSound with
        // the pending request, which then goes on to the storage permission check; a refusal drops
        // the request.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
                    setAsSound(pendingRingtoneType, pendingItemPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the local playlist to the service and plays its current track, or track 0
            // when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service when it holds this playlist; otherwise only
                // the local cursor moves and the rows are redrawn, and nothing plays.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, reading the current one from the saved
                // preference.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menu = item.getItemId();
        // An item id of -1 carries no row, so the item goes to the superclass.
        if (menu == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
        // starts the metadata task.
        if (groupId == C_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menu);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case C_RINGTONE: {
                if (ringtoneAllowed) {
                    // When system settings cannot be written yet the request detours through
                    // requestWriteSettings and resumes in onActivityResult; the ringtone,
                    // notification and alarm cases follow the same shape with their own code.
                    if (canWriteSettings()) {
                        setAsSound(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, menu);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, menu);
                    }
                }
                break;
            }
            case C_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, menu);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, menu);
                    }
                }
                break;
            }
            case C_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND, menu);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND, menu);
                    }
                }
                break;
            }
            case C_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menu);
                        if (audioItem != null) {
                            // An item that yields no text is shared as listening_to with the app
                            // name.
                            String nowPlayingText = nowPlayingText(audioItem);
                            String playerText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getName(this, appId))
                                    : nowPlayingText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playerText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only downloadable items that are not live streams are cached and played. The play
            // intent names the row, this playlist and the manager prefix, and carries a
            // PendingIntent that reloads the saved playlist file; the play intent itself becomes
            // the PendingIntent the cache service fires when the download finishes.
            case C_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menu);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate RequestCodes.next values keep the load and play
                        // PendingIntents distinct, so neither replaces the other in the system's
                        // matching.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String requestTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev841869.app995612.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", menu);
                        playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1611630333_dca79707bb_PlaylistManager.getActionPrefix());
                        if (requestTitle != null && !requestTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev841869.app995612.extra.TITLE", requestTitle);
                        }
                        Intent loadIntent = Audioplayer_1611630333_dca79707bb_PlaylistManager.newLoadIntent(this,
                                "Audioplayer_1611630333_dca79707bb_playlist.json");
                        playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets the download directly; otherwise a
                            // DOWNLOAD intent starts the service with the same uri and autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case C_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menu);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download starts through an intent with
                        // AUTOPLAY false; with one it is queued.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case C_CACHE_CLEAR: {
                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menu);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case C_PLAY:
            case C_RESUME: {
                // Play and resume both start the row from the play action; any resume point is
                // left to the service.
                playTrack(menu);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case C_PAUSE: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(menu)) {
                    audioService.retryCount = 0;
                    audioService.setResumeFlag(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case C_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(menu)) {
                    audioService.retryCount = 0;
                    audioService.setResumeFlag(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case C_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track the service is on, playback seeks to 0 and the cache's saved
                    // position is reset too; for any other row only the saved position is reset,
                    // which needs a bound cache service. The rows are redrawn only when something
                    // changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(menu)) {
                        audioService.retryCount = 0;
                        audioService.setResumeFlag(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(menu), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(menu), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case C_UNCACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menu);
                    if (audioItem != null) {
                        // Without a bound cache service a DELETE intent starts it; otherwise the
                        // cached file is deleted through the binding.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev841869.app995612.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1611630333_dca79707bb_activity_title);

        // The controls live in a ViewStub; View.NO_ID keeps the inflated layout's own ids, so the
        // button lookups below find it. A null inflate hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the recycler view's size, so it can skip remeasuring on
        // updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appId is read once, for the app name used in share texts.
        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        boolean showingInfo;
        if (savedInstanceState != null) {
            // showingInfo is a local that is also true when a fetch was in flight at save time;
            // the field showingTrackInfo only reflects the dialog itself.
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the title line as it was before recreation, including error text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showingInfo = false;
        }
        Intent resultIntent = getIntent();
        if (resultIntent != null) {
            autoPlayTrack = resultIntent.getIntExtra("AutoPlayTrack", -1);
            resultIntent.getBooleanExtra("fromNotification", false);
        }
        // A new activity never inherits a refresh request; only a later refresh sets it.
        pendingRefresh = false;

        // A load or expansion already under way, for example after a rotation, is not started a
        // second time; its broadcast will reach the new receiver.
        if (!Audioplayer_1611630333_dca79707bb_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1611630333_dca79707bb_track_types,
                    R.array.Audioplayer_1611630333_dca79707bb_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed instead when a track info dialog is being
                // restored.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id is used in expandPlaylist, so both paths produce playlists with one
                // id.
                builder.id = "Audioplayer_1611630333_dca79707bb/playlist_8";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audioplayer_1611630333_dca79707bb_track_files,
                        R.array.Audioplayer_1611630333_dca79707bb_track_titles,
                        R.array.Audioplayer_1611630333_dca79707bb_track_descriptions,
                        R.array.Audioplayer_1611630333_dca79707bb_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // A built playlist gets its adapter at once; a loaded one gets it when
                // PLAYLIST_LOADED arrives.
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during loading the flags cannot come from the bundle, so they
                // are worked out from the track arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1611630333_dca79707bb_track_types,
                        R.array.Audioplayer_1611630333_dca79707bb_track_files);
            }
            if (Audioplayer_1611630333_dca79707bb_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front the volume keys adjust audio stream 3.
        setVolumeControlStream(3);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs last so every control it tints has already been inflated.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while no task is stored leaves the dialog and pending item as
                        // they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the content ad again once the delayed ad load finishes, in the same layout
        // onCreate uses.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops a running metadata task so its listener does not show a dialog for a destroyed
        // activity, and drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the playlist is expanded again, so
                // setupAdapter restores it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String playerText = "";
                // With a loaded track the service's now-playing text is used, followed by the uri
                // of a remote item; otherwise the local current item is described with
                // nowPlayingText. For example a loaded remote track with text "X" and uri u gives
                // listening_to of "X", a space and u.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        playerText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem streamingItem = audioService.getCurrentItem();
                    if (streamingItem != null && streamingItem.isRemote()) {
                        if (playerText.length() > 0) {
                            playerText += " ";
                        }
                        playerText += streamingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playerText = nowPlayingText(playlist.getCurrentItem());
                }
                // Nothing to describe falls back to listening_to with the app name.
                if (playerText.length() == 0) {
                    playerText = getString(R.string.listening_to, AppInfo.getName(this, appId));
                }
                Intent resultIntent = new Intent(Intent.ACTION_SEND);
                resultIntent.setType("text/plain");
                resultIntent.putExtra(Intent.EXTRA_TEXT, playerText);
                startActivity(resultIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items report false so the superclass also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // Items this method did not handle go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and current track while the screen is paused.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // earlier the content has no height to scroll in.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri differs from lastBad7Html is queried for metadata;
                    // one that matches is shown at once with empty metadata.
                    if (isNewLastBad7Html(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataReceived(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // The listener clears the fetch state, removes the progress dialog and shows the
                // info dialog with the tag values, using the item's title when the tag title is
                // empty.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReceived(String title, String artist, String album, String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String itemUri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An item in a folder is opened at folder + "/" + uri; for example folder
                        // "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder uses
                        // the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch; the progress dialog is removed by a post
            // because this runs while that dialog is being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParentItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleParentItem != null) {
            SubMenu shuffleParent = shuffleParentItem.getSubMenu();
            if (shuffleParent != null) {
                MenuItem shuffleItem = shuffleParent.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatParentItem = menu.findItem(R.id.repeat_mode);
        if (repeatParentItem != null) {
            SubMenu repeatParent = repeatParentItem.getSubMenu();
            if (repeatParent != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatParent.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1611630333_dca79707bb_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds once and registers the four local receivers once; onStop undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start, so a change made elsewhere takes effect
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only if neither connected nor already requested; the START
        // intent carries player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev841869.app995612.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; the cacheBound flag set by the connection
        // lets onStop unbind it.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev841869.app995612.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev841869.app995612.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev841869.app995612.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Shows whatever is known now; onServiceConnected calls it again once the binding
        // completes.
        updateAudioUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1611630333_dca79707bb_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Clearing these views makes setTrackTitle and updateAudioUi look them up again, and stops
        // the progress poll from updating a view it no longer uses.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies this screen's layout to the superclass.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev841869.app995612.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Takes a loaded or expanded playlist from the manager's static getter and installs it with
     * the saved modes; NOT_LOADED starts an expansion from the resource arrays, and an ERROR with
     * status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restorePlaylist = true;

            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restorePlaylist stays true only when a service exists and holds either no
                // playlist or one that isSameAs the current local list; only then does the service
                // get the new list again.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    restorePlaylist = false;
                }
                // The modes are read before the playlist is replaced, so the saved or current
                // choices carry over to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1611630333_dca79707bb_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (restorePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateAudioUi();
                    // A paused track in this playlist keeps its blinking time label after the
                    // reload.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so it is expanded from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    restorePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1611630333_dca79707bb_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    if (restorePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops whether or not a playlist was delivered.
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev841869.app995612.Audioplayer_1611630333_dca79707bb.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: redraw the list so that it shows it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.STATE");
                intent.getIntExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                // STATE must be an AudioService.PlaybackState name: an unknown name throws
                // IllegalArgumentException, and a missing one NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets the position, so the
                    // user can pause before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped track clears the title, but no_track is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateAudioUi refreshes the bar and restarts the progress poll.
                        updateAudioUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Brings the tracks' cache states in line with the new playback state.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.player = Audioplayer_1611630333_dca79707bb.this;
                cacheSyncTask.execute();
                return;
            }
            // The service's own position report moves the bar and label without waiting for the
            // next poll.
            if ("com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev841869.app995612.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                return;
            }
            if ("com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked when the service is stopped
                // and the title shows something other than no_track, so a stopped track's text
                // does not return.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR is acted on; its message replaces the title until the next state change.
            if (!"com.mivorio.dev841869.app995612.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev841869.app995612.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background work reads its playlist and services through this
         * reference.
         */
        Audioplayer_1611630333_dca79707bb player;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = player.playlist;
            boolean results = false;
            // Both a playlist and a bound cache service are needed; otherwise the task reports no
            // change.
            if (playlist != null && player.cacheService != null) {
                boolean autoCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (player.audioService != null) {
                    boolean playlistIsPlaying = player.playlist.isSameAs(player.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playlistIsPlaying
                            ? player.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int plSize = player.playlist.size();
                    // Checks isCancelled before each item, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < plSize && !isCancelled(); i++) {
                        AudioItem pItem = player.playlist.getItem(i);
                        if (pItem != null) {
                            String itemUri = pItem.uri;
                            boolean pItemIsPlaying = pItem.matches(currentItem);
                            if (player.cacheService.isCached(itemUri)) {
                                CacheItem playlistItem = player.cacheService.getCacheItem(itemUri);
                                if (playlistItem.downloaded) {
                                    // A downloaded item keeps its flag only when caching is on and
                                    // its file exists; for example a deleted file clears the flag.
                                    if (!(autoCache && player.isCachedFileAvailable(playlistItem.fileName))) {
                                        player.cacheService.setDownloaded(itemUri, false);
                                        results = true;
                                    }
                                } else if (playlistItem.state == CacheItem.State.DOWNLOADED) {
                                    if (autoCache && player.isCachedFileAvailable(playlistItem.fileName)) {
                                        player.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        player.cacheService.setState(itemUri, CacheItem.State.NONE);
                                    }
                                    results = true;
                                }
                                CacheItem.State existingState = playlistItem.state;
                                if (autoDownload && existingState == CacheItem.State.QUEUED) {
                                    if (pItem.isDownloadable() && !pItem.type.isLiveStream()) {
                                        player.cacheService.queueDownload(pItem.uri);
                                    }
                                } else if ((existingState == CacheItem.State.PLAYING
                                        || existingState == CacheItem.State.STREAMING)
                                        && (!playlistIsPlaying || !pItemIsPlaying)) {
                                    player.cacheService.setState(itemUri, CacheItem.State.STOPPED);
                                    results = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; in any other state it is left unchanged and
                            // does not count as a change.
                            if (playlistIsPlaying && pItemIsPlaying) {
                                if (player.audioService.isPlaying()) {
                                    if (player.audioService.isStreaming()) {
                                        player.cacheService.setState(itemUri, CacheItem.State.STREAMING);
                                    } else {
                                        player.cacheService.setState(itemUri, CacheItem.State.PLAYING);
                                    }
                                } else {
                                    if (!player.audioService.isPaused()) {
                                        continue;
                                    }
                                    player.cacheService.setState(itemUri, CacheItem.State.PAUSED);
                                }
                                results = true;
                            }
                        }
                    }
                } else {
                    int plSize = player.playlist.size();
                    for (int i = 0; i < plSize && !isCancelled(); i++) {
                        AudioItem pItem = player.playlist.getItem(i);
                        if (pItem != null) {
                            String itemUri = pItem.uri;
                            if (player.cacheService.isCached(itemUri)) {
                                CacheItem playlistItem = player.cacheService.getCacheItem(itemUri);
                                if (playlistItem.downloaded) {
                                    // Without an audio service only the downloaded flag is
                                    // reconciled, by the same rules as above, and every change
                                    // counts.
                                    if (autoCache && player.isCachedFileAvailable(playlistItem.fileName)) {
                                        continue;
                                    }
                                    player.cacheService.setDownloaded(itemUri, false);
                                } else {
                                    if (playlistItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && player.isCachedFileAvailable(playlistItem.fileName)) {
                                        player.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        player.cacheService.setState(itemUri, CacheItem.State.NONE);
                                    }
                                }
                                results = true;
                            }
                        }
                    }
                }
            }
            return results;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean result = (Boolean) param;
            if (!isCancelled() && result && player.recyclerView != null) {
                RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
