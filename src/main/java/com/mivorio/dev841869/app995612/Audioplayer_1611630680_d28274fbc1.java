/*
 * Drives a playlist screen that lists audio tracks, plays them through a bound AudioService and
 * follows their download state through a bound AudioCacheService. The playlist is either built at
 * once from four resource arrays or requested from the playlist manager service. That service
 * answers with local broadcasts, which PlaylistManagerReceiver turns into a new playlist field, a
 * refreshed adapter and a hand-over to the audio service. Playback changes come back the same way:
 * AudioServiceReceiver updates the seek bar, times, title and buttons, then starts a CacheSyncTask
 * that reconciles each track's cache entry with the service's state. onStart binds both services
 * and registers four receivers; onStop saves the playlist, unbinds and unregisters them;
 * track-info dialog state and several flags travel through the saved instance Bundle, while
 * shuffle and repeat modes live in shared preferences.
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
import android.media.AudioManager;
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
 * Acts as the click listener for the transport and indicator buttons, as the row-click listener of
 * the PlaylistAdapter and as its context-menu builder, so this same instance is handed to the
 * adapter for three constructor parameters in refreshPlaylistAdapter.
 */
public class Audioplayer_1611630680_d28274fbc1
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuBuilder
{
    /**
     * Starts at -1 as a not-yet-set marker; onCreate replaces it once with
     * AppInfo.getAppNameId(this), and both share paths pass the stored value to AppInfo.getName
     * for their fallback text.
     */
    int defaultColor = -1;

    private static boolean initialized = true;
    /**
     * Static, so one NavigationHelper is shared by every instance of this screen;
     * isParentReachable asks it with the fixed key "material".
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Remember which ringtone kind (one of the PERMISSION_REQUEST_* codes) and which track index
     * wait while the write-settings screen or the storage permission prompt is open. -1 in either
     * means nothing waits, and every deny, cancel or finished permission result puts both back to
     * -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Overwritten on every onStart from PodcastPreferences.getPlayerType, so this initial value
     * holds only until the first start.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of stacking a second one.
     */
    private Toast toast = null;
    /**
     * Tint colours for the player controls: primaryColor for play, pause, prev, next and the time
     * and title texts, secondaryColor for inactive shuffle and repeat indicators. Both keep this
     * initial value until applyToolbarTheme computes them from the toolbar theme or a palette
     * swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Used both to register and to unregister the receivers below; each receiver field is null
     * whenever that receiver is not registered, which is how onStart and onStop avoid registering
     * or unregistering twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set only in onServiceConnected and cleared in onDestroy. serviceBound is true from
     * connection until disconnect or onStop, serviceBinding from bindService until onStop, and
     * together they keep onStart from binding a second time.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when the cache service connects. Several context-menu actions fall back to sending
     * intents to AudioCacheService while this is still null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheBinding pendingDialog;
    /**
     * Most recent reconciliation task, started by each STATE_CHANGED broadcast; onStop cancels it
     * so its loop ends early.
     */
    private CacheSyncTask cacheSyncTask;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Copy of the text last given to setTrackTitle, kept even while the title view is missing. It
     * is saved under "StatusText" and compared with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * refreshMenuItem is the refresh action while the options menu holds it, else null.
     * startProgressWhenReady records that the spinner was asked for before that item existed, so
     * onCreateOptionsMenu can start it later; needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True when the track-type and track-file arrays describe a playlist the manager service has
     * to expand; it gates the load, reload and save requests in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Per-action switches, read both when the track context menu is built and again when one of
     * its actions is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Auto-play requests waiting for both the service and the playlist. autoPlayTrack comes from
     * the "AutoPlayTrack" intent extra (-1 for none) and wins over pendingAutoPlay, which plays
     * track 0; whichever of onServiceConnected and refreshPlaylistAdapter finds both ready
     * consumes them.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display captured in onCreate; stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private boolean currentTimeVisible = false;
    /**
     * Created with the looper of the constructing thread, which for an activity is the main
     * thread, so runnables posted from metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Contents and state of the track-info dialog (id 2): written by showTrackInfo, read by
     * onPrepareDialog and carried across recreation by onSaveInstanceState and onCreate.
     * pendingTrackInfoItem is the track whose info is being fetched behind the progress dialog (id
     * 3), and trackInfoTask is that fetch.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    View trackInfoView;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's url by hasChangedHtml before stream metadata is fetched;
     * volatile because it is shared with code running on other threads. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Request codes for the three sound kinds; each doubles as the requestType argument, so the
     * code that comes back to onRequestPermissionsResult tells which kind to set.
     */
    private final static int PERMISSION_REQUEST_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int SETTINGS_REQUEST_CODE = 50;
    /**
     * Context-menu group ids. Every menu item's id is the track index, so onContextItemSelected
     * reads the action from the group and the track from the item id.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CACHE_RESET = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_RESUME = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_PROGRESS_RESET = 18;
    private final static int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * File the playlist manager loads from and saves to; the same constant goes into the LOAD,
     * EXPAND and SAVE intents and into the reload intent built for download-and-play.
     */
    private final static String Audioplayer_1611630680_d28274fbc1_playlistFilename = "Audioplayer_1611630680_d28274fbc1_playlist.json";

    /**
     * Toggles the current-time text between visible and invisible on each tick. currentTimeVisible
     * starts false, so the first tick hides the text and sets the flag true, the second shows it
     * again, and so on.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays: each run copies the position into the seek
     * bar and the current-time text, and reposts itself only while isPlaying() is still true, so
     * pausing or stopping ends the loop. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Turns the audio service's local broadcasts into UI updates; registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored while the service holds a different playlist or either
            // side is null, so playback of another playlist never changes this screen.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.STATE");
                intent.getIntExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing takes the title from the service, shows the pause button, starts
                    // blinking the time and resets progress to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop clears seekBar, so it is looked up again here before being reset.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // After a stop the title is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reloads duration, position and title from the service
                        // and restarts progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        // Paused brings the play button back and stops the time from blinking.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                        {
                            timeBlinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows, and a fresh CacheSyncTask then brings the
                // cache entries in line.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                // Brings the tracks' cache states in line with the new playback state.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audioplayer_1611630680_d28274fbc1.this;
                cacheSyncTask.execute();
            }
            else if ("com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev841869.app995612.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text is blanked when the
                // service is stopped and the title is not no_track; for example a stopped service
                // that still reports a track name leaves the title empty rather than showing that
                // name.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev841869.app995612.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev841869.app995612.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE action only.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: redraw the list so that it shows it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies results from the playlist manager service: a loaded or expanded playlist replaces
     * the screen's one, a missing file triggers an expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean playingCurrent;
            String action = intent.getAction();
            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it tells whether the service
                // was playing the old version; a service with no playlist counts as playing it.
                playingCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The current modes are captured before the swap and copied onto the loaded
                // playlist, so a load never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audioplayer_1611630680_d28274fbc1_PlaylistManager.getPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first so the new playlist carries the
                    // current index and player state before the adapter draws it and savePlaylist
                    // writes it back.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // if we were playing the earlier version of this, switch to the most recent version
                    if (playingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    // refreshPlaybackUi restarts blinking on several paths, so a paused service
                    // needs the blinker stopped again afterwards.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                        {
                            timeBlinker.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist file: build it from the resource arrays through the manager
                // service instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED but without a save, because expandPlaylist
                // already asked the manager to save after expanding.
                playingCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audioplayer_1611630680_d28274fbc1_PlaylistManager.getPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // if we were playing the earlier version of this, switch to the most recent version
                    if (playingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner stops once any expansion
                // ends.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // do nothing
            }
            else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra goes through PlaylistStatus.valueOf, which throws on an unknown
                // name; a missing extra is skipped.
                String statusName = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    /**
     * Both ringtone-service outcomes are received and deliberately left without a UI reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev841869.app995612.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to do
            }
        }
    }

    /**
     * Called once the audio service is bound: stores the service, refreshes the controls, then
     * reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder; the service is read through its service field.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                {
                    timeBlinker.stop();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist without starting playback. If the
                // service already holds a matching playlist, the screen adopts the service's
                // object so both share one instance and its current index, and the adapter is
                // pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setPendingStart(false);
                } else {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setPendingStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack is reset to -1 after use so a later reconnect does not play it
                // again; pendingAutoPlay plays track 0 only when no index was given.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators update even without a playlist, from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag drops; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is told the file name to work with, then asked to load the
     * file named after this screen when that file exists.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audioplayer_1611630680_d28274fbc1_cache.dat");
        }

        // Disconnect clears the bound flag and pendingDialog.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingDialog = null;
        }
    };

    /**
     * Produces the fixed name "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row tap from the adapter; a negative index is ignored, any other goes to playTrackAt.
     */
    @Override
    public void onItemClick(int track)
    {
        if (track < 0)
        {
            return;
        }
        playTrackAt(track);

        String itemName = getAnalyticsEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the screen in this order: toolbar title, inflated music controls, button listeners,
     * list, saved dialog state, auto-play extra, playlist, then volume stream, ads, display
     * rotation and toolbar tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1611630680_d28274fbc1_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout; if inflate returns
            // null the stub is hidden.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each control is optional in the layout; only buttons that are found get this activity as
        // listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // restoringTrackInfo is true when the info dialog was open or its fetch was still
            // pending; it later forces a maximum age of 0 for the playlist load.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restored title text is shown at once so the controls do not fall back to the
                // default text.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is not already loading or expanding, the playlist is started here;
        // otherwise a load or expansion is in flight and its broadcast will deliver the playlist.
        if (!Audioplayer_1611630680_d28274fbc1_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1611630680_d28274fbc1_track_types,
                    R.array.Audioplayer_1611630680_d28274fbc1_track_files
            );
            if (playlistExpandable)
            {
                // playlist is expandable, we have no playlist file, start the expander
                needRefreshAction = true;
                // The maximum age is 0 when the track-info dialog was open or is being restored,
                // otherwise 24 hours; it reaches the manager as MAX_AGE_MILLISECS.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);  // 24 hours in milliseconds
            }
            else
            {
                // no playlist file, and not expandable, so we'll build the playlist ourselves
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1611630680_d28274fbc1/playlist_13";
                Playlist.PlaylistExpander withTracks = expander.fromResources(
                        this,
                        R.array.Audioplayer_1611630680_d28274fbc1_track_files,
                        R.array.Audioplayer_1611630680_d28274fbc1_track_titles,
                        R.array.Audioplayer_1611630680_d28274fbc1_track_descriptions,
                        R.array.Audioplayer_1611630680_d28274fbc1_track_types
                );
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClass = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // playlist is saved, get it when RecyclerView is ready
            if (savedInstanceState == null)
            {
                // A fresh start while the manager is busy recomputes expandability; after
                // recreation the saved flags are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1611630680_d28274fbc1_track_types,
                        R.array.Audioplayer_1611630680_d28274fbc1_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner now, or as soon as the menu exists.
            if (Audioplayer_1611630680_d28274fbc1_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the colours from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a swatch colour.
        applyToolbarTheme(-1);
    }

    /**
     * The three text setters look their view up lazily and cache it, since onStop and playTrackAt
     * clear cached views; a missing view just skips the text.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so later comparisons and
        // onSaveInstanceState still see the latest title.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1611630680_d28274fbc1_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds the options menu: the share action is pinned to the bar with its icon or removed, and
     * the refresh action is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Once the refresh item exists, a spinner requested earlier is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call belongs to MivorioActivity.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * audio_main supplies the views looked up in onCreate; of them only R.id.recycler is required.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Delayed ad loading attaches to the same contentAdLayout container used in onCreate.
        super.onDelayedAdLoad();
        // attach the AdRequest
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistAdapter can scroll back to
        // it.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The audio service is bound with the START action only when neither bound nor binding;
        // the cache service is bound on each start. Each receiver is registered only while its
        // field is null, and onStop nulls them again.
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            // bind the service
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev841869.app995612.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // register receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev841869.app995612.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev841869.app995612.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev841869.app995612.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // If the service is not connected yet this shows the idle state; onServiceConnected
        // refreshes again once it is.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: EXPANDED runs the expansion again,
        // SAVED reloads the file with the 24-hour maximum age, and any other status is left alone.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1611630680_d28274fbc1_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, so a stop
        // during expansion does not overwrite its result.
        if (playlistExpandable)
        {
            if (!Audioplayer_1611630680_d28274fbc1_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelling interrupts the background loop, which checks isCancelled on each track.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding; both flags are cleared so the next onStart binds
        // afresh.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Cached views are dropped so the setters and refreshPlaybackUi look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running metadata fetch and drops the service reference before the activity
        // is destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Asks the cache service for the local path of a uri and reports whether that file exists; no
     * cache service, a null uri or an empty one give false. CacheSyncTask calls it from its
     * background loop.
     */
    private boolean isCachedFileReady(String uri)
    {
        if (audioCacheService != null && uri != null && uri.length() > 0)
        {
            File file = new File(audioCacheService.getFilePath(uri));
            return file.exists();
        }
        return false;
    }

    // True if the given value differs from the last one recorded as bad.
    private boolean hasChangedHtml(String newHtml)
    {
        // Example: with lastBadHtml null, any non-null value counts as changed; a null value never
        // does.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog, id 3 the indeterminate progress shown while
     * metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // dialog for track info, without any track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept so onPrepareDialog can fill it; OK and cancel both clear
                // showingTrackInfo, which is what onSaveInstanceState stores.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the fetch, forgets the item and removes dialog
                // 3, so the next showDialog(3) builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown: id 2 fills the info dialog from the trackInfo
     * fields, id 3 starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text when its field is non-empty and is hidden with GONE
                // otherwise; only the title falls back to the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title)
                        );
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog is laid out;
                                // trackInfoScrollY comes from the saved state or is 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The fetch kind follows the item: live streams query stream metadata, assets are
                // read through an asset file descriptor, and other items are fetched over HTTP.
                // Each callback ends in showTrackInfo.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.kind.isLive())
                    {
                        // A live url equal to lastBadHtml skips the network and shows the dialog
                        // with empty metadata.
                        if (hasChangedHtml(audioItem.url))
                        {
                            pendingTrackInfoItem = audioItem;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                            {
                                @Override
                                public void onTrackInfoReady(StreamMetadata metadata)
                                {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.url});
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackInfoReady(StreamMetadata metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        if (audioItem.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetPath = audioItem.url;
                                // A non-empty folder is prefixed, so folder "audio" and url
                                // "a.mp3" open "audio/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd throws IOException when the asset cannot be opened; that
                                // is handled below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                // On failure the dialog still appears with null metadata, so only
                                // the title and description show.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            HttpMetadataTask httpTask = new HttpMetadataTask(callback);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else
                {
                    // With no pending item the progress dialog is removed in a posted runnable, so
                    // the removal happens after this prepare call has returned.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Final step of every metadata fetch: clears the task and pending item, then on the UI thread
     * removes the progress dialog, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String lineSep = System.getProperty("line.separator");
                    // Only a non-null result other than the shared empty() instance counts as
                    // metadata. With a non-empty summary the dialog title becomes the track title,
                    // two line separators and the summary.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        trackInfoTitle = (metadata.getSummary().length() > 0)
                                ? audioItem.title + lineSep + lineSep + metadata.getSummary()
                                : audioItem.title;
                        StringBuilder buf = new StringBuilder();
                        // online != 0 selects the online string; listener counts and bitrate are
                        // formatted into their resource strings, one per line.
                        buf.append(getString(
                                (metadata.online != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                                ))
                                .append(lineSep)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = buf.toString();
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new dialog starts scrolled to the top, and showingTrackInfo is set before
                    // showDialog so a rotation keeps it open.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasChangedHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * result true marks the item as handled here; false passes it to super. The shuffle entries
     * change the mode and still return false, and the repeat entries pass on only when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();

                String itemName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";
                // Share text: for a service with a track, listening_to with its title plus the url
                // of a remote item after a space; else the playlist's current item through
                // buildNowPlayingText; else listening_to with the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                }

                // send message
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent as a service intent carrying the service's own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code equals the PERMISSION_REQUEST_* value passed as requestType. Only a
        // first result of PERMISSION_GRANTED sets the sound; the pending fields are cleared in
        // every case.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys must match those read in onCreate. The info dialog's scroll offset is read from its
        // ScrollView only while the dialog shows; otherwise no offset is written.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stored preference first, then the playlist's mode, then the service's, then SEQUENTIAL.
     * loadShuffleModePref returns a value whenever preferences exist (SEQUENTIAL when nothing was
     * stored), so the later fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadShuffleModePref();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same order as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private SharedPreferences getPrefs()
    {
        // Mode 0 is MODE_PRIVATE. This file holds the shuffle and repeat modes; the list position
        // lives in getPreferences instead.
        return getSharedPreferences("com.mivorio.dev841869.app995612.AudioActivity", 0);
    }

    /**
     * Scrolls to the index saved by saveListScroll, or to 0 when none was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible and is stored as 0. The player state name and
            // current index are stored alongside, and commit writes synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw; with nothing stored OFF
     * is used.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * Applies the mode to the screen's playlist, shuffling it when switching on, then to the
     * service's playlist, then updates the indicator, stores the mode and shows the optional
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // The service's playlist is shuffled only when isSamePlaylist reports it differs
                    // from the screen's playlist, which was just shuffled above.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    // no playlist, but there is a servicePlaylist
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon in secondaryColor; SHUFFLE only re-tints
     * the current drawable with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Service first, then the screen's playlist, the indicator and the stored preference; a null
     * service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both ending in
     * primaryColor; OFF and anything else show the repeat icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ticks the submenu entries matching the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share line for one track. Example: title Song, artist A, no album, year 1999
     * gives "Song (A, 1999)", followed by a remote item's url after a space, all wrapped by
     * listening_to. Without a title only the url is used; with neither the result is empty and
     * callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackInfo = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                trackInfo = item.title;

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackInfo += " (";
                    if (hasArtist)
                    {
                        trackInfo += trackArtist;
                        if (hasAlbum)
                        {
                            trackInfo += ", " + trackAlbum;
                        }
                        if (hasYear)
                        {
                            trackInfo += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackInfo += trackAlbum;
                        if (hasYear)
                        {
                            trackInfo += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        trackInfo += trackYear;
                    }
                    trackInfo += ")";
                }
                if (item.isRemote())
                {
                    if (trackInfo.length() > 0)
                    {
                        trackInfo += " ";
                    }
                    trackInfo += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0)
            {
                trackInfo = item.url;
            }
        }
        return (trackInfo.length() > 0) ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Starts a track: sets the screen playlist's current index, looks the item up through the
     * adapter, and when the service is connected hands it the playlist and a play intent carrying
     * TRACK_INDEX. Nothing is sent when the adapter has no item or the service is null.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                audioService.setPendingStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing trackTitleView makes refreshPlaybackUi take the title from the service
                // again.
                trackTitleView = null;
                // When not bound, the play intent is also used to bind; otherwise the controls
                // refresh at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row; every entry carries the row index as its item id.
     * Ringtone also needs a phone radio, and an invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 marks items that are not track actions; they go to super.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO)
        {
            // Track info stores the item and opens the progress dialog, whose onPrepareDialog
            // starts the fetch.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null)
                {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case MENU_GROUP_RINGTONE:
                // Sound actions first make sure this app may write system settings, then ask for
                // storage permission, then set the sound.
                if (ringtoneAllowed)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                    }
                    else
                    {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_RINGTONE, itemIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                    }
                    else
                    {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemIndex);
                    }
                    else
                    {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_ALARM, itemIndex);
                    }
                }
                break;
            // Shares one track's text, falling back to the app name, or shows a toast when the
            // track or the playlist is missing.
            case MENU_GROUP_SHARE:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                            }
                            // send message
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Download-and-play for a cacheable, non-live track: a PLAY service intent with track
            // index, player type, playlist id, manager prefix, title and a nested PendingIntent
            // that reloads the playlist file is wrapped in a PendingIntent for the cache service
            // to fire after the download.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive())
                    {
                        // Separate codes from RequestCodes.next keep the two PendingIntents
                        // distinct, since PendingIntent matching ignores extras.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;

                        Intent startServiceIntent = new Intent("com.mivorio.dev841869.app995612.audio.action.PLAY", null, this, AudioService.class);
                        startServiceIntent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", itemIndex);
                        startServiceIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                        if (p != null)
                        {
                            startServiceIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_ID", p.playlistId);
                        }
                        startServiceIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1611630680_d28274fbc1_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                        {
                            startServiceIntent.putExtra("com.mivorio.dev841869.app995612.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audioplayer_1611630680_d28274fbc1_PlaylistManager.createLoadIntent(this, Audioplayer_1611630680_d28274fbc1_playlistFilename);
                        startServiceIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0)
                        );
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startServiceIntent, 0);

                        if (pendingIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same PendingIntent travels in a DOWNLOAD intent with
                            // AUTOPLAY true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            String itemName = getAnalyticsEventName();
                            String screenName = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download: the bound cache service directly, else a DOWNLOAD intent with
            // AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                    }
                }
                break;
            // Cancels a running download; needs both a playlist and a bound cache service.
            case MENU_GROUP_CACHE_RESET:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Play and resume both start the chosen track through playTrackAt.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
            {
                playTrackAt(itemIndex);
                String itemName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this screen's playlist and the
                // index is available.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(itemIndex))
                {
                    audioService.playlistIndex = 0;
                    audioService.setPendingStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(itemIndex))
                {
                    audioService.playlistIndex = 0;
                    audioService.setPendingStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_PROGRESS_RESET:
                // On the playing playlist the service seeks to 0 and the stored progress is reset;
                // otherwise only the stored progress is reset, which needs the cache service. Rows
                // redraw only when something was reset.
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(itemIndex))
                    {
                        audioService.playlistIndex = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                        reset = true;
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        // Deletes the cached file directly or through a DELETE intent.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Asks the manager to load the playlist file, passing maxAge as MAX_AGE_MILLISECS; the answer
     * comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
                "com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1611630680_d28274fbc1_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", Audioplayer_1611630680_d28274fbc1_playlistFilename);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it afterwards.
     * A playlist from a new expander with this screen's key, source, modes and owner class goes
     * into the manager's static slot before the EXPAND intent is sent, and the spinner starts.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1611630680_d28274fbc1_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1611630680_d28274fbc1/playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audioplayer_1611630680_d28274fbc1_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1611630680_d28274fbc1_track_files);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1611630680_d28274fbc1_track_titles);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611630680_d28274fbc1_track_descriptions);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1611630680_d28274fbc1_track_types);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", Audioplayer_1611630680_d28274fbc1_playlistFilename);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager's static slot, then sends SAVE with the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1611630680_d28274fbc1_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", Audioplayer_1611630680_d28274fbc1_playlistFilename);
        Audioplayer_1611630680_d28274fbc1_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Carries the current track and playback state over from the service's playlist, then hands the new playlist to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // prepareComparison runs before isEqual. Both callers assign the playlist field
                // before calling, so these comparisons test the new playlist against the service's
                // one.
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqual(playlist))
                {
                    // A differing service playlist that does not match the new one is left in the
                    // service, and nothing is handed over.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept only if the item there is the service's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item, then by url. Example: the service's list marks index 3 but plays
                    // item X, which sits at 5 in the new list, so 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Indexes not valid for the new playlist, including -1, leave its current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, then runs a pending auto-play
     * when the service is starting or is paused on a different playlist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1611630680_d28274fbc1
            ));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null)
        {
            // autoPlayTrack is consumed here whether or not it played; with no index nothing
            // happens unless pendingAutoPlay is set, and that is cleared once the service and
            // playlist are present.
            if (autoPlayTrack >= 0)
            {
                boolean equalToService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarting() || (audioService.isPaused() && !equalToService))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!pendingAutoPlay)
                {
                    return;
                }
                boolean equalToService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarting() || (audioService.isPaused() && !equalToService))
                {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Swaps the refresh item's view for the progress layout, or records the request until
     * onCreateOptionsMenu provides the item.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles each playlist track's cache entry with the cache settings and the service's
     * playback state. doInBackground runs off the UI thread and reads the activity through the
     * activity field, which must be set before execute; it returns true when any entry changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audioplayer_1611630680_d28274fbc1 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean enabled = CachePreferences.isCacheEnabled();
                boolean prefetch = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Tracks are matched against the service's current item only when the service
                    // plays this playlist; otherwise each track is compared with
                    // AudioItem.empty().
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.url;
                            boolean isServiceItem = item.matches(serviceItem);
                            if (activity.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getItem(itemUri);
                                // A flagged entry keeps its flag only while caching is enabled and
                                // its file exists; an unflagged DOWNLOADED entry gains the flag
                                // when both hold and falls back to NONE otherwise. Example: with
                                // caching off, a flagged entry loses its flag and result becomes
                                // true.
                                if (cachedItem.pinned)
                                {
                                    // remove lock, as it's invalid
                                    if (!(enabled && activity.isCachedFileReady(cachedItem.path)))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        result = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (enabled && activity.isCachedFileReady(cachedItem.path))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // state comes from the entry read before the updates above, so an
                                // entry set to NONE in this pass is still seen with its old state
                                // here.
                                CacheItem.CacheState state = cachedItem.state;
                                if (prefetch && state == CacheItem.CacheState.QUEUED)
                                {
                                    // if prefetch is enabled, then start the download again
                                    if (item.isCacheable() && !item.kind.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isServiceItem))
                                {
                                    // if the item isn't current, then downgrade it
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and no change in any other state.
                            if (playingPlaylist && isServiceItem)
                            {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemUri, status);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // no service; unlock items that should not be locked
                    int itemCount = activity.playlist.size();
                    // Without a service only the flag rules apply: flagged entries lose the flag
                    // unless caching is enabled and the file exists, and DOWNLOADED entries gain
                    // it or fall back to NONE.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.url;
                            if (activity.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getItem(itemUri);
                                if (cachedItem.pinned)
                                {
                                    if (enabled && activity.isCachedFileReady(cachedItem.path))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                }
                                else
                                {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (enabled && activity.isCachedFileReady(cachedItem.path))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // doInBackground always returns a Boolean, so the cast and unboxing hold; a cancelled
            // task or a missing list skips the redraw.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int vid = view.getId();
            if (vid == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the screen's playlist to the service and asks it to play the
                    // playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String itemName = getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            }
            else if (vid == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (vid == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (vid == R.id.prev)
            {
                // Prev and next go to the service when it plays this playlist; otherwise only the
                // screen's playlist cursor moves and the rows redraw.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with its toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vid == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is connected, a playlist exists and the two playlists match.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows and play hides only while playing this screen's playlist; in every other
        // case play shows and pause hides.
        boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTimeBlink()
    {
        // Needs the time view already looked up; the view is made visible as blinking starts.
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        // The write-settings permission exists from Android M on; earlier versions always allow
        // it.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService()
    {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            result = true;
        }
        return result;
    }

    /**
     * Sets the sound at once if storage write permission is held, explains first when the platform
     * says a rationale is due, and otherwise requests the permission; the pending fields carry the
     * request to onRequestPermissionsResult.
     */
    private void requestStoragePermissionThenSet(int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestType)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestType is used as the request code, so the result
                            // dispatches on the same PERMISSION_REQUEST_* value.
                            ActivityCompat.requestPermissions(Audioplayer_1611630680_d28274fbc1.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            });
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
        }
    }

    /**
     * Offers to open the system write-settings screen for this package; the outcome returns in
     * onActivityResult under SETTINGS_REQUEST_CODE, and declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev841869.app995612"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickCallback, DialogInterface.OnCancelListener cancelCallback)
    {
        // One listener serves both buttons and tells them apart by which.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickCallback)
            .setNegativeButton(android.R.string.cancel, clickCallback)
            .setOnCancelListener(cancelCallback)
            .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case SETTINGS_REQUEST_CODE:
                // After the settings screen, a granted permission moves on to the storage step
                // with the saved request; otherwise the request is dropped.
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingRequestTrack != -1)
                    {
                        requestStoragePermissionThenSet(pendingRequestType, pendingRequestTrack);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live track, and
     * a phone radio when the type is a ringtone; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (!item.kind.isLive())
                    {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(Audioplayer_1611630680_d28274fbc1.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(Audioplayer_1611630680_d28274fbc1.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audioplayer_1611630680_d28274fbc1.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                {
                    Toast.makeText(Audioplayer_1611630680_d28274fbc1.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(Audioplayer_1611630680_d28274fbc1.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            // display an error
            Toast.makeText(Audioplayer_1611630680_d28274fbc1.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used here are accepted; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showToast(String text)
    {
        // a single toast is reused for all messages
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Rebuilds the player controls from the service. When the service plays this playlist, the
     * seek bar is enabled with the track duration as maximum, position and times are filled, the
     * title is refreshed if needed and progressUpdater is scheduled while playing; otherwise
     * everything resets to the idle, no-track state.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop clears the cached reference; without a seek bar
        // nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the current one when the title view was dropped, no
                // title was set yet, or it shows no_track.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();

                int duration;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each refresh; only user drags seek, and only while
            // this playlist plays, though the time text follows the drag whenever the service is
            // connected.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            boolean isPlaying = isPlayingCurrentPlaylist();
                            if (isPlaying)
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * -1 takes the toolbar theme's text colour as primaryColor, leaving it unchanged if no theme
     * is found; any other value is used directly. secondaryColor is primaryColor dimmed by the
     * theme, or equal to it without one, and the colours are then applied to every control
     * present.
     */
    private void applyToolbarTheme(int themeColor)
    {
        if (themeColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                primaryColor = themeColor;
            }
        }
        else
        {
            primaryColor = themeColor;
        }

        // primary color is for buttons, secondary for indicators
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeStyle(this, themeId), primaryColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A textColor of -1 keeps the current background; otherwise it colours the music controls.
     * swatchColor goes to applyToolbarTheme, where -1 again means the theme's own colour.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int swatchColor)
    {
        if (textColor != -1)
        {
            toolbarColor = textColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchColor);
    }
}
