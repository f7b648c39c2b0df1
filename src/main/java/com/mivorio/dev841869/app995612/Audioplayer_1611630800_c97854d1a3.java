/*
 * Shows a list of audio tracks and controls playback of it through a bound AudioService, with a
 * bound AudioCacheService tracking which tracks are downloaded, queued or playing. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded from a saved file or
 * expanded by the PlaylistManager service, whose results come back as local broadcasts. onStart
 * binds both services and registers four broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so the controls only follow the service between those two calls. A
 * per-track context menu can set a track as ringtone, notification or alarm sound once
 * write-settings and storage permissions are granted, share the track, or fetch its metadata into
 * a dialog. Shuffle and repeat modes are stored in shared preferences and pushed to both the local
 * playlist and the service's playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev841869.app995612.CacheItem.CacheState;

/**
 * The activity is its own click listener for the control buttons, and acts as both the row-click
 * listener and the context-menu builder that PlaylistAdapter calls for each track row.
 */
public class Audioplayer_1611630800_c97854d1a3 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuBuilder {
    /**
     * The same file name is used for saving on stop, loading on create or restart, saving after an
     * expansion, and for the load intent wrapped into the download-then-play PendingIntent.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audioplayer_1611630800_c97854d1a3_playlist.json";
    /**
     * Every playlist this activity builds gets this id, and hasSameId comparisons against the
     * service's playlist decide whether the service counts as playing this activity's list.
     */
    private static final String NOW_PLAYING_PLAYLIST_ID = "Audioplayer_1611630800_c97854d1a3/playlist_15";
    private static final String activityTypeForAnalytics = "Audio";

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity when isParentReachable
     * asks whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * accentColor tints active controls and secondaryColor tints inactive shuffle and repeat
     * indicators; both are recomputed by applyColorScheme, which runs at the end of onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Track whose info dialog is being prepared; saved in the instance state under
     * "GettingTrackInfo" so a fetch in progress survives a restart, and cleared by showTrackInfo
     * or by cancelling the progress dialog.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the live stream whose downloaded page last failed to parse; isNewHtml compares
     * against it so that stream's info is shown empty instead of being downloaded again. Written
     * from a download callback, hence volatile.
     */
    volatile String lastBadHtml;
    private CacheBinding cacheBinding;
    private SetRingtoneReceiver ringtoneReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text handed to the track title view; saved in the instance state and compared with the
     * no_track string to tell whether a real title is showing.
     */
    private String statusText;
    private PlayerType playerMode = PlayerType.STREAM;
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * Resource id of the app name, looked up once in onCreate and passed to AppInfo.getAppName
     * when share text has nothing else to say.
     */
    int emptyStringId = -1;
    /**
     * One Toast is reused by showToast, so repeated taps on the shuffle or repeat indicators
     * replace the message instead of queueing one toast per tap.
     */
    private Toast toast = null;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * When true, the next service connection or list refresh starts track 0; onCreate sets it
     * false and each use clears it.
     */
    private boolean resumeOnLoad;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and which
     * onContextItemSelected acts on; each starts true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Latest cache reconciliation pass, started on each playback state change and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * showingTrackInfo and the trackInfo fields survive a restart through the instance state;
     * fillTrackInfo sets the texts and onPrepareDialog case 2 renders them.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private boolean titleVisible = false;

    /**
     * bindRequested is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound, so onStart does not bind twice and onStop unbinds even if the connection never
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is consumed once, either
     * on service connection or in refreshList, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Null when the refresh item was removed from the menu or the menu has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it; saved across restarts.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Sound type waiting for a permission result (1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context-menu groups) and the track it applies to; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean retainingInstance;

    /**
     * When the audio service connects, the activity reconciles its playlist with the service's,
     * then replays any pending auto-play request and refreshes controls and mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service; the activity unwraps the service
            // instance from it and keeps it in audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            // Blink the elapsed time while playback is paused
            if ((audioService != null) && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // If the service already holds a non-empty list with this activity's id, the activity
            // adopts the service's instance so both share its current index; if the service has no
            // list or an empty one, the local list is pushed to it. A non-empty service list with
            // another id is left alone, so another screen's playback keeps running.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && (serviceList.size() != 0)) {
                    if (playlist.hasSameId(serviceList)) {
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setResumeOnPrepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnPrepare(false);
                }
                // autoPlayTrack wins over resumeOnLoad, and both are cleared so a later reconnect
                // in onStart does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeOnLoad = false;
                }
                else if (resumeOnLoad) {
                    playTrackAt(0);
                    resumeOnLoad = false;
                }
            }
            // Runs after the playlist is settled so the indicators reflect the stored modes even
            // when no playlist was available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told its current file and asked to load this activity's cache
            // file when that file is present.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audioplayer_1611630800_c97854d1a3_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping cacheBinding here goes with cacheBound being false, so nothing uses a
            // binding to a service that is gone.
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible; titleVisible holds the
     * state for the next tick. Starting from false, the first tick hides the label and sets it to
     * true, the second shows it again, and so on while playback is paused.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and writes the position into the seek bar and
     * the elapsed-time label; it reschedules itself only while isPlaying is true, so pausing ends
     * the loop, and nulling seekBar in onStop stops it as well. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1611630800_c97854d1a3_activity_title);

        // The control bar is inflated from a ViewStub; an inflated id of -1 (View.NO_ID) leaves
        // the inflated root with the id declared in music_controls, which onToolbarSwatchReady
        // looks up as R.id.music_controls.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(-1);
            if (v.inflate() == null) {
                // Something went wrong inflating the views
                v.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
        // on every state change; the other buttons only need their click listener.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resource id of the app name, used when sharing
        if (emptyStringId == -1) {
            emptyStringId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo;
        // Restores state written by onSaveInstanceState, with the same keys; a track-info dialog
        // that was open or being fetched makes gettingTrackInfo true.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parceled item means a metadata fetch was running when the state was saved, and it
            // counts as track info being fetched.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back right away avoids a blank title until the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra asks for a track to start once both the list and the
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeOnLoad = false;
        // When the PlaylistManager is already loading, a result broadcast is on its way, so the
        // activity only restores its flags and, if an expansion is running, shows the refresh
        // spinner again.
        if (!Audioplayer_1611630800_c97854d1a3_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audioplayer_1611630800_c97854d1a3_track_types,
                R.array.Audioplayer_1611630800_c97854d1a3_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable list is read from the saved file and arrives in
                // PlaylistManagerReceiver. The max age is 60*60*24*1000 = 86,400,000 ms, which is
                // 24 hours, unless a track-info dialog is showing or being fetched, in which case
                // 0 is passed.
                loadPlaylistFromFile(!showingTrackInfo && !gettingTrackInfo ? 60*60*24*1000L : 0L);
            }
            else {
                // A list that is not expandable is built right away from the four resource arrays,
                // with the shared id, the stored shuffle and repeat modes, and this class as
                // owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = NOW_PLAYING_PLAYLIST_ID;
                expander = expander
                                  .fromResources(this,
                                  R.array.Audioplayer_1611630800_c97854d1a3_track_files,
                                  R.array.Audioplayer_1611630800_c97854d1a3_track_titles,
                                  R.array.Audioplayer_1611630800_c97854d1a3_track_descriptions,
                                  R.array.Audioplayer_1611630800_c97854d1a3_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start during a load, the expandable flags are computed from resources
            // because there is no saved state to read them from.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                    R.array.Audioplayer_1611630800_c97854d1a3_track_types,
                    R.array.Audioplayer_1611630800_c97854d1a3_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audioplayer_1611630800_c97854d1a3_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is shown, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 derives colors from the toolbar theme until onToolbarSwatchReady delivers a real
        // primary color.
        applyColorScheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        // -1 means no background color came with the swatch, so the control bar keeps its current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(primaryColor);
    }

    /**
     * With -1, the accent becomes the foreground color for the toolbar theme's background;
     * otherwise the given color is used. The secondary color is the accent muted against that
     * background. If the theme attribute is not resolved (0), the accent keeps its previous value
     * and secondary equals the accent.
     */
    private void applyColorScheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeBackground = ThemeUtils.getBackgroundColor(this, toolbarTheme);
                accentColor = ThemeUtils.getForegroundColor(themeBackground);
            }
        }
        else {
            accentColor = primaryColor;
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeBackground = ThemeUtils.getBackgroundColor(this, toolbarTheme);
            secondaryColor = ThemeUtils.getMutedColor(themeBackground, accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator later switch the active one to the accent color.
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
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1611630800_c97854d1a3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return activityTypeForAnalytics;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position and playback state so restoreListPosition can scroll back to
        // the same row when the list is refreshed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound with the START action and player type 0; bindRequested stops a second bind while
        // the first connection is still pending.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev841869.app995612.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop when cacheBound is set.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Receivers are created only when their field is null; onStop unregisters them and nulls
        // the fields, so each start registers a fresh set.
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Runs before the service connects; until then the controls show the no-track state unless
        // an earlier audioService reference is still held.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when it is expandable and no save is already running in the
        // PlaylistManager.
        if (playlistExpandable && !Audioplayer_1611630800_c97854d1a3_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind was requested even if it never connected, matching the single
        // bindService call in onStart or playTrackAt.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The title and seek bar references are dropped so they are looked up again next time;
        // with seekBar null, the next progressUpdater tick does nothing and stops rescheduling.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch so its callback does not try to show a dialog on a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is written only when a fetch is pending, so a null from getParcelable in
        // onCreate means no fetch was running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog, so the description reopens at the
        // same place; it is only captured while the dialog is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced into the action bar with its own icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable lists; a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode sm = getShuffleMode();
                int id = sm == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int id;
                // ONE_TRACK and ALL_TRACKS check their own entries; OFF and any other value check
                // "off".
                switch (rm) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // The item id carries the playlist position and the group id carries the action (see
        // onCreateTrackContextMenu). An id of -1 means no position and goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Groups 1 to 3 set ringtone, notification and alarm sounds. With write-settings
                // permission the flow goes straight to the storage permission step; otherwise it
                // first asks for write settings. The group number is carried as request code
                // through both steps.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, position);
                        }
                        else {
                            requestWriteSettingsThenSetSound(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, position);
                        }
                        else {
                            requestWriteSettingsThenSetSound(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, position);
                        }
                        else {
                            requestWriteSettingsThenSetSound(3, position);
                        }
                    }
                    break;
                }
                // Share text comes from describeItem; an item with neither title nor URI yields an
                // empty string, which falls back to "listening to" with the app name.
                case 4: {
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningTo = describeItem(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, emptyStringId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }
                // Group 6 stores the track and shows progress dialog 3, whose onPrepareDialog
                // starts the metadata fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Group 11 downloads a track and then plays it. Live streams and non-downloadable
                // items are skipped. A PLAY intent for AudioService carries the track index,
                // playlist id, playlist-manager prefix, title and a PendingIntent that reloads the
                // saved list; it is wrapped in a PendingIntent that the cache service fires on
                // success.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            PendingIntent onSuccess = null;

                            // Each PendingIntent gets its own code from RequestCodes.next because
                            // Android treats PendingIntents with the same action and component as
                            // the same one and ignores their extras when matching.
                            int code = RequestCodes.next();
                            Playlist onSuccessPlaylist = playlist;
                            String title = audioItem.title;
                            Intent successIntent = new Intent("com.mivorio.dev841869.app995612.audio.action.PLAY",
                                null, this, AudioService.class);
                            successIntent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", position);
                            successIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                            if (onSuccessPlaylist != null) {
                                successIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_ID",
                                    onSuccessPlaylist.id);
                            }
                            successIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1611630800_c97854d1a3_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                successIntent.putExtra("com.mivorio.dev841869.app995612.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1611630800_c97854d1a3_PlaylistManager.createLoadIntent(this,
                                SAVED_PLAYLIST_FILENAME);
                            PendingIntent playlistLoader = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                            successIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_LOAD_INTENT", playlistLoader);
                            onSuccess = PendingIntent.getService(this, code, successIntent, 0);
                            if (onSuccess != null) {
                                // The bound cache service is called directly; without it, the same
                                // request goes out as a DOWNLOAD intent with autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, onSuccess);
                                }
                                else {
                                    Intent i = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY_INTENT", onSuccess);
                                    startService(i);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Group 12 downloads without playing, using the bound cache service or, if it is
                // not bound, a DOWNLOAD intent with autoplay off.
                case 12: {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService == null) {
                                i = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", false);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    if (i != null) {
                        startService(i);
                    }
                    break;
                }
                // Group 13 cancels a download; it only works while the cache service is bound, as
                // no fallback intent is sent.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the track at the given position.
                case 14:
                case 15: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Group 16 pauses only if the track is the current one of the service's playlist
                // and that list has this activity's id; for any other row it does nothing.
                case 16: {
                    Intent i = null;
                    if ((audioService != null) && (playlist != null)) {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.hasSameId(serviceList);
                        if (isCurrentPlaylist && playlist.isCurrent(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnPrepare(false);
                            i = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        }
                    }
                    if (i != null) {
                        startService(i);
                    }
                    break;
                }
                // Group 17 stops under the same rule as pause: the row must be the service's
                // current track in this activity's playlist.
                case 17: {
                    Intent i = null;
                    if ((audioService != null) && (playlist != null)) {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.hasSameId(serviceList);
                        if (isCurrentPlaylist && playlist.isCurrent(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnPrepare(false);
                            i = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        }
                    }
                    if (i != null) {
                        startService(i);
                    }
                    break;
                }
                // Group 18 restarts from the beginning. For the playing track the service seeks to
                // 0 and the stored progress is reset; for any other row only the cache service's
                // stored progress is reset. The rows are redrawn to show the change.
                case 18: {
                    boolean update = false;
                    if ((audioService != null) && (playlist != null)) {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.hasSameId(serviceList);
                        if (isCurrentPlaylist && playlist.isCurrent(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnPrepare(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            update = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                i = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                            }
                            else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    if (i != null) {
                        startService(i);
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result passes the item on to the superclass; the shuffle cases leave it false,
        // so the superclass also sees them.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;
            }
            // There is no jump to the current track; the user only gets a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // The share text uses the service's now-playing text unless it is empty or equals
            // no_track, then adds the URI for online items. For example, "Song A" with an online
            // item gives the listening_to text for "Song A" followed by a space and the URI.
            // Without a service track, the local list's current item is described instead.
            case R.id.share: {
                String listeningTo = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null)
                        && (trackName.length() > 0)
                        && !trackName.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isOnline()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += audioItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = describeItem(audioItem);
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                        AppInfo.getAppName(this, emptyStringId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(share);
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so the refreshed list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the service is
     * on this playlist, so when another screen's list is playing, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can
            // fill it and onSaveInstanceState can read its scroll offset.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear the flag, so a restart does not reopen a
                            // dialog the user has dismissed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog1) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = b.create();
                break;
            }
            // Dialog 3 is the progress shown during a metadata fetch; cancelling it cancels the
            // task and removes the dialog so the next showDialog(3) builds a new one.
            case 3: {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);

                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog1) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = d;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty. fillTrackInfo sets
                // artist, album and year to empty strings, so after a fresh fetch those three
                // sections are hidden.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title is shown as the track_has_no_title string
                        // rather than left blank.
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }
                    View h = trackInfoView.findViewById(R.id.artist_heading);
                    View b = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (b != null) {
                            b.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoArtist);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (b != null) {
                            b.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }
                    h = trackInfoView.findViewById(R.id.album_heading);
                    b = trackInfoView.findViewById(R.id.album_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (b != null) {
                            b.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoAlbum);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (b != null) {
                            b.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }
                    h = trackInfoView.findViewById(R.id.year_heading);
                    b = trackInfoView.findViewById(R.id.year_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (b != null) {
                            b.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoYear);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (b != null) {
                            b.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }
                    h = trackInfoView.findViewById(R.id.shoutcast_heading);
                    b = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (b != null) {
                            b.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoShoutcast);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (b != null) {
                            b.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }
                    h = trackInfoView.findViewById(R.id.description_heading);
                    b = trackInfoView.findViewById(R.id.description_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (h != null) {
                            h.setVisibility(View.VISIBLE);
                        }
                        if (b != null) {
                            b.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoDescription);
                            tv2.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the new text has been
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (h != null) {
                            h.setVisibility(View.GONE);
                        }
                        if (b != null) {
                            b.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Preparing dialog 3 starts the fetch for pendingItem. Live streams download their
                // page unless it failed to parse last time; assets are read through a file
                // descriptor; anything else goes to HttpMetadataTask. Every path ends in
                // showTrackInfo.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            DownloadCallbacks.Listener l = new DownloadCallbacks.Listener() {
                                @Override
                                public void success(String downloadedString) {
                                    // A page that does not parse records the stream's URI in
                                    // lastBadHtml, so the next request for that stream skips the
                                    // download, and shows empty metadata.
                                    StreamMetadata metadata = StreamMetadata.parse(downloadedString);
                                    if (metadata == null) {
                                        lastBadHtml = item.uri;
                                        metadata = StreamMetadata.empty();
                                    }
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void error(String message) {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };
                            DownloadCallbacks task = new DownloadCallbacks(l);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoTask.Listener l = new TrackInfoTask.Listener() {
                            @Override
                            public void metadataDownloaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(l);
                            metadataTask = task;
                            try {
                                String fileName = item.uri;
                                // Assets live under the playlist folder when one is set: folder
                                // "audio" and URI "track1.mp3" open "audio/track1.mp3", while a
                                // null or empty folder opens the URI as it is.
                                String folderName = (playlist != null) ? playlist.folder : null;
                                if ( (folderName != null) && (!"".equals(folderName)) ) {
                                    fileName = folderName + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            HttpMetadataTask task = new HttpMetadataTask(l);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item, for example after a restart that lost it, the progress
                    // dialog is removed in a posted call, after onPrepareDialog has returned.
                    if (handler != null) {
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
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from a stop, an expanded list is expanded again and a saved list is reloaded
        // with the 24-hour max age; for other statuses nothing is reloaded.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1611630800_c97854d1a3_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(60*60*24*1000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the local list to the service and starts the current index, or index 0
            // when there is no list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service;
                // otherwise they only move the local selection and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
                // the new mode.
                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode rm = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (rm) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    private void setTrackTitle(String value) {
        // statusText is stored even when the view is missing, so onSaveInstanceState still keeps
        // the latest title.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * May be called from task callbacks; it clears the fetch state at once and posts the UI work
     * to the main handler, which removes the progress dialog, fills the fields, resets the scroll
     * to the top and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Metadata counts only when it is not the object StreamMetadata.empty() returns; the check
     * compares references. The title gets two line separators and the current song appended when
     * one is reported.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata md) {
        String shoutcast;
        if ((md != null) && (md != StreamMetadata.empty())) {
            String cr = System.getProperty("line.separator");
            trackInfoTitle = (md.getCurrentSong().length() > 0)
                ? item.title + cr + cr + md.getCurrentSong()
                : item.title;
            // The stream block holds five lines: online or offline (status other than 0 means
            // online), current and unique listeners, peak, maximum and bitrate. With status 1,
            // current 12 and unique 10, the first two lines read online, then 12 and 10 listeners.
            shoutcast =
                getString(md.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + cr
                + getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + cr
                + getString(R.string.metadata_peak_listeners, md.peakListeners) + cr
                + getString(R.string.metadata_max_listeners, md.maxListeners) + cr
                + getString(R.string.metadata_bitrate, md.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Each entry's item id is the row position and its group id is the action, which is how
     * onContextItemSelected decodes them. An invalid position gets no menu entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, and setAsSound checks
            // this again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen opened by
        // requestWriteSettingsThenSetSound. The result code is not used: permission is checked
        // again, and if granted the storage step continues with the stored code and track.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds "Title (Artist, Album, Year)", skipping missing parts and the brackets when all three
     * are missing, and appends the URI for online items. A title "Song" with only album "Live"
     * gives "Song (Live)". Without a title the URI alone is used; the result is wrapped in
     * listening_to, or empty when there is nothing.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String trackName = item.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                String artist = item.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                String album = item.album;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            trackName += year;
                        }
                    }
                    trackName += ")";
                }
                if (item.isOnline()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
                result = trackName;
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                result = item.uri;
            }
        }
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Before API 23 (M) the permission is granted at install, so true is returned; from M on, the
     * user's setting is asked.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * If no TelephonyManager is available, telephony is assumed; otherwise a phone type of NONE,
     * as on a Wi-Fi-only tablet, means no telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * The same listener handles both buttons and switches on which one was pressed; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending sound type and track, then asks the user to allow writing system
     * settings. OK opens the system screen for this package with request code 50, and any other
     * outcome clears the pending state.
     */
    private void requestWriteSettingsThenSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev841869.app995612"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones. Each failure shows a toast naming the sound type. When
     * all pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RingtoneManager's ringtone, notification and alarm types have labels; any other value
     * throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeLabel(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(resId);
    }

    /**
     * Receives playback broadcasts from the service and ignores every one of them unless the
     * service is on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.STATE");
                intent.getIntExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateName);
                switch (audioState) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is cleared unless it already shows the no_track
                        // string.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button is shown while preparing, so the user can cancel before
                        // playback starts.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // After any state change the rows are redrawn and a new cache pass is started, so
                // row cache states follow playback; the field keeps the latest task so onStop can
                // cancel it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audioplayer_1611630800_c97854d1a3.this;
                cacheTask.execute();
            }
            else if ("com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev841869.app995612.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While the service is stopped and the
                // title shows something other than no_track, the text is replaced with an empty
                // string, which keeps the title blank after a stop.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null)
                    && (audioService.getState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null)
                    && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev841869.app995612.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Compares playlist ids only, not contents, so a reloaded copy of the same list still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
            && (playlist != null)
            && playlist.hasSameId(audioService.getPlaylist());
    }

    private void updateControls() {
        // The seek bar is looked up on every call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration in the same units the service
                    // reports positions in, so progress values and seekTo use one scale.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is only used when no real title is shown, so an error
                    // message or a blank title after a stop is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    String currentText;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentText = TimeFormatter.format(currentPos);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    int total = audioService.getDuration();
                    String totalText = (total != -1)
                        ? TimeFormatter.format(total)
                        : "0:00";
                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is on this playlist; the
                // elapsed label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Without a service on this playlist, everything is reset to the idle state and
                // the rows are redrawn so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylistToFile() {
        // The playlist goes to the manager through the static setLoadedPlaylist before the SAVE
        // intent is sent; the intent only carries the file name.
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.action.SAVE", null, this, Audioplayer_1611630800_c97854d1a3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Audioplayer_1611630800_c97854d1a3_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stored preferences win. Because loadRepeatMode returns OFF as its default whenever
     * preferences are available, the fallbacks to the playlist, the service and OFF only apply
     * when getPrefs returns null. getShuffleMode follows the same order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The local list is shuffled, then the service's list gets the mode and is shuffled only when
     * it is not identical to the local one, so a shared list is not shuffled twice. The mode is
     * stored under "PLAYLIST_MODE", the key loadShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameContent = (playlist != null) ? serviceList.isIdentical(playlist) : false;
                if (!sameContent) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously so the next getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are dropped; otherwise the single Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * SHUFFLE keeps the current icon and uses the accent color; SEQUENTIAL and any other mode show
     * the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, then to the local list, then to the indicator, and is stored
     * under "REPEAT_MODE" for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the accent color, OFF
     * and other values with the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A null URL is never new; any URL other than the last one that failed to parse is.
     */
    private boolean isNewHtml(String fromUrl) {
        return (fromUrl != null) && !fromUrl.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void mergePlaylist(Playlist loadedPlaylist) {
        // Playlist.prepareComparison is called before isEqualTo. If the service's list differs
        // from the activity's list and has another id, the loaded list is not handed over. If the
        // service's current index does not point to the item it plays, the item is searched for in
        // the loaded list, first by item and then by URI. A track at index 5 of the old list and
        // index 3 of the loaded one selects 3.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareComparison();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.hasSameId(loadedPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list also takes the service's playback state, so rows drawn from it
                // show the right state.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: the rows show it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the PlaylistManager's results. LOADED and EXPANDED both adopt the manager's list
     * with the stored modes and merge it into the service; NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before playlist is replaced, so it compares the service
                // with the list shown until now.
                boolean samePlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1611630800_c97854d1a3_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file held, so the user's last
                    // choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved back at once, which also records it in the manager's
                    // saved state for the next restart.
                    savePlaylistToFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1611630800_c97854d1a3_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // No save is sent here because the expand intent already asked for
                    // SAVE_AFTER_EXPANDING.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has a visible effect, which is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev841869.app995612.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs in the background and reconciles cache entries with the files on disk and with
     * playback, returning whether anything changed. The caller sets activity before execute;
     * onPostExecute redraws the rows only when the task was not cancelled and something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1611630800_c97854d1a3 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // For rows of another playlist, currentItem is AudioItem.empty() in place of
                    // the service's item.
                    boolean isCurrentPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());

                    AudioItem currentItem = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    changed = false;

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop ends the
                    // pass early.
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentItemMatches = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A cached flag whose file is gone, or with caching turned off, is
                                // cleared. A DOWNLOADED entry without the flag gets the flag when
                                // its file exists, and is reset to NONE otherwise. For example,
                                // turning caching off clears the flag of every cached row in one
                                // pass.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks start
                                // downloading. A row marked PLAYING or STREAMING that is not the
                                // service's current item is set to STOPPED.
                                if (autoDownload && (cacheState == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
                                    && (!isCurrentPlaylist || !currentItemMatches)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service state.
                            if (isCurrentPlaylist && currentItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file reconciliation runs; entries that need no
                    // change are skipped with continue, so changed is only set when a flag or
                    // state was written.
                    changed = false;

                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, so a blink tick cannot leave it hidden. It only acts
     * when the label has been looked up.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The local index is set even without a service. The item is taken from the adapter, so
     * position refers to adapter rows. The list and a PLAY intent with that index go to the
     * service. The title view is dropped so the next title lookup finds it again. If not bound
     * yet, the same intent is used to bind, and onServiceConnected then refreshes the controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeOnPrepare(false);
            Intent i = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", position);
            startService(i);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
     * makes valueOf throw. loadShuffleMode works the same way with SEQUENTIAL.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String type = prefs.getString("REPEAT_MODE", defaultValue);
            result = Playlist.RepeatMode.valueOf(type);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String type = prefs.getString("PLAYLIST_MODE", defaultValue);
            result = Playlist.ShuffleMode.valueOf(type);
        }
        return result;
    }

    /**
     * Modes live in this named preferences file, while the list position and player state go to
     * the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev841869.app995612.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The adapter is created once and later only given the new list, then the saved scroll
     * position is restored.
     */
    private void refreshList() {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audioplayer_1611630800_c97854d1a3);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // A requested track starts only when the service is stopped, or paused on another
            // playlist, so playback in progress is not interrupted. With the service playing this
            // list and autoPlayTrack 2, nothing starts and the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if ((audioService.isStopped())
                    || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!resumeOnLoad) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if ((audioService.isStopped())
                    || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            resumeOnLoad = false;
        }
    }

    /**
     * -1, when no row is fully visible, is stored as 0. The player state name and current track
     * are stored too, but only listIndex is read back by restoreListPosition.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * With a refresh item present, it is replaced by a progress view; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        boolean startProgress;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager is handed a playlist built from an expander carrying only id, source, modes and
     * owner, with no fromResources call. The resource array ids go in the intent, and
     * SAVE_AFTER_EXPANDING asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or
     * an ERROR broadcast, either of which stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1611630800_c97854d1a3_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = NOW_PLAYING_PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1611630800_c97854d1a3_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1611630800_c97854d1a3_track_files);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1611630800_c97854d1a3_track_titles);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611630800_c97854d1a3_track_descriptions);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1611630800_c97854d1a3_track_types);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The max age is passed straight to the manager; its answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630800_c97854d1a3.PlaylistManager.action.LOAD", null, this, Audioplayer_1611630800_c97854d1a3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the pending request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the user
     * sees a rationale dialog first or the permission is requested at once, with the sound code (1
     * to 3) as request code so onRequestPermissionsResult can map it back. If it is granted, the
     * sound is set at once and the pending state is cleared.
     */
    private void requestStorageThenSetSound(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        boolean needRequest = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (needRequest) {
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needRationale) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audioplayer_1611630800_c97854d1a3.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, buttonListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other
            // code sets nothing.
            switch (requestCode) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {

        // The result only carries the request code, so the track comes from pendingTrackIndex
        // stored before the request. The pending state is cleared for every code, including those
        // passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_RO) returns false, because the
     * sound file must be written.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
