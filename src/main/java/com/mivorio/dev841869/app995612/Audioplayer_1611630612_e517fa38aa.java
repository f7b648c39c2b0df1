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
import android.graphics.drawable.Drawable;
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

/**
 * Registers itself as the click listener for the control buttons and as the adapter's item-click
 * and context-menu callback, so a row tap plays that track and a row menu lists the actions that
 * onContextItemSelected carries out.
 */
public class Audioplayer_1611630612_e517fa38aa extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {

    /**
     * Private preferences file holding the shuffle and repeat mode names under the two keys below;
     * the list scroll position goes to the activity's own getPreferences file instead.
     */
    private static final String PREFS = "com.mivorio.dev841869.app995612.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it, kept
     * apart from the 1 to 3 codes used for the storage permission request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Keys for onSaveInstanceState; onCreate reads the same keys back, so renaming one on only one
     * side loses that value across recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Managed-dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * These three codes serve both as runtime permission request codes and as context menu group
     * ids, so the same numbers select the ringtone type in onRequestPermissionsResult and in
     * onContextItemSelected.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Context menu group ids that onContextItemSelected switches on; the menu item id carries the
     * playlist index.
     */
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_TRACK_INFO = 6;
    private static final int GROUPID_QUEUE_FOR_CACHE = 11;
    private static final int GROUPID_QUEUE_FOR_DOWNLOAD = 12;
    private static final int GROUPID_DELETE_FROM_CACHE = 13;
    private static final int GROUPID_PLAY_CACHE = 14;
    private static final int GROUPID_PLAY_CACHE_LOCAL = 15;
    private static final int GROUPID_PAUSE_CACHE = 16;
    private static final int GROUPID_STOP_CACHE = 17;
    private static final int GROUPID_RESET_CACHE = 18;
    private static final int GROUPID_DELETE_FILE = 19;
    /**
     * Last fallbacks of getEffectiveShuffleMode and getEffectiveRepeatMode when nothing is saved
     * and neither a playlist nor the service is available.
     */
    private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;

    private static boolean autoPlayEnabled = true;

    /**
     * Contents of the track info dialog: showTrackInfo or the audio metadata callback fills them,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation together with the scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for the progress dialog; onPrepareDialog reads it, the
     * callbacks clear it, and a non-null saved value makes onCreate treat a fetch as still
     * running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata download failed; isNewBadHtml compares against it
     * so that stream is not fetched again. It is volatile, so a write from any thread is visible
     * to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list has expandable items, which means the playlist comes from
     * the playlist manager, is saved in onStop and is rechecked in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are present; onCreate
     * sets it to false, and the service connection and refreshPlaylistView clear it when they act
     * on it.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when startRefreshSpinner runs before the refresh menu item exists, so that
     * onCreateOptionsMenu starts the spinner later; it is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel listeners reset it, and
     * it is saved so a recreated activity can restore the dialog contents.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. When the service holds the same playlist, this field is
     * replaced by the service's object so both share index and state.
     */
    private Playlist playlist;

    private CacheBinding pendingCallback;

    private SeekBar seekBar;

    /**
     * Cached title view; playTrackAt and onStop set it to null so the next setTrackTitleText looks
     * it up again.
     */
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * Refresh item from the options menu, or null when the menu has none or has not been created
     * yet; both spinner methods check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Latest cache sync task, replaced on each state broadcast and cancelled in onStop.
     */
    private Audioplayer_1611630612_e517fa38aa.CacheSyncTask cacheTask;

    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameId; it is passed to
     * AppInfo.getAppName when building share text.
     */
    int themeColor = -1;

    /**
     * Pending ringtone request: the request code 1 to 3, and in pendingRingtoneType the playlist
     * index of the track. Both are -1 when nothing is pending; they survive the rationale dialog,
     * the settings screen and the permission prompt until a result or a cancel resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the play, pause, skip, title and time controls; applyThemeColors replaces this
     * initial value from the toolbar theme or the swatch icon color.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state, derived from accentColor in
     * applyThemeColors.
     */
    private int dimColor = -536870913;

    /**
     * Set by audioConnection when the service binds; every use checks for null, and onDestroy
     * clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set when the cache service connects and checked in onStop, so unbindService is only called
     * after a connection.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * bindRequested stays true from the bindService call until onStop, so onStart does not bind
     * twice while a connection is pending and onStop still unbinds if onServiceConnected never
     * ran.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu: onCreateTrackContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Keeps the share item as an always-shown action with an icon; when false, onCreateOptionsMenu
     * removes the item.
     */
    private boolean shareInActionBar = true;
    /**
     * Blink phase for the current time view while paused; the blink runnable shows the view when
     * this is true and then flips it.
     */
    private boolean titleVisible = false;

    /**
     * Handler created with the activity; metadata results are posted through it before dialogs and
     * fields are updated.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; whichever of the service
     * connection or refreshPlaylistView runs with both playlist and service present plays it and
     * resets it.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitleText; it is saved across recreation and compared with the
     * no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1611630612_e517fa38aa_activity_title);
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
     * Result of the storage permission prompt started in setRingtoneWithPermission. Only the first
     * grant result is checked, and pendingRingtoneType supplies the track index; other request
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, granted or not, so a stale index cannot be reused later.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the icon color still goes to
     * applyThemeColors, where -1 selects the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int iconColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * Computes accentColor and dimColor and tints the playback controls. With iconColor -1 the
     * accent comes from the toolbar theme's text color, and it keeps its previous value when no
     * toolbar theme attribute resolves.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            // No icon color was specified, take it from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        else {
            accentColor = iconColor;
        }

        // Derive the dimmed color from the toolbar theme
        dimColor = accentColor;
        // Looked up again because the first lookup only happens when no icon color was passed;
        // with no toolbar theme the dimmed color stays equal to the accent.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        // Each view is optional in the layout. Playback controls get the accent color, shuffle and
        // repeat start dimmed, and updateModeIcons later tints those two per mode.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Connection to the playback service. On connect it syncs the shown playlist with the service
     * and starts any pending auto-play; on disconnect only serviceBound is cleared, leaving
     * bindRequested so onStop still unbinds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The service comes from the ServiceBinder's serviceRef; the null checks below make a
            // null result skip the sync and the auto-play.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync, so the controls first reflect whatever the service
            // already plays.
            refreshPlaybackUi();
            // A service already paused on this playlist gets the same blinking time display that
            // the Paused broadcast starts.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }

            // If playlist is not playing, then sync it
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    // Sync the service with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // Update the playlist that's being shown
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Adopting the service's object makes the list show the service's current
                        // index and player state; a different playlist in the service is left
                        // playing untouched.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // If there's a pending item to play, play it now
                if (autoPlayTrack >= 0) {
                    // An explicit track index wins over autoPlayFirstTrack, and both requests are
                    // consumed here so that refreshPlaylistView does not start playback a second
                    // time.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Mode icons are refreshed after connecting, since getEffectiveShuffleMode and
            // getEffectiveRepeatMode fall back on the service when nothing is saved and no
            // playlist exists.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it names the two cache data files the service
     * uses for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Audioplayer_1611630612_e517fa38aa_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Plays the track at index: makes it the playlist's current index, hands the whole playlist to
     * the service and sends a play intent carrying TRACK_INDEX. Nothing is sent when the adapter
     * has no item at index or the service is not connected, although the current index still
     * moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // Action and class come from the bound service instance, so the intent targets that
            // service's own play action.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Forces the next setTrackTitleText to look the title view up again.
            trackTitleView = null;
            // When not bound yet, the same intent is used to bind; otherwise the controls are
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Receives the playback service's local broadcasts: state changes, position ticks, now-playing
     * text and errors. Every one of them is ignored while the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.STATE");
                intent.getIntExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, as valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new now-playing text, switches to the pause button,
                    // stops the blink and zeroes the seek bar and time.
                    case Preparing:
                        if (Audioplayer_1611630612_e517fa38aa.this.audioService != null) {
                            setTrackTitleText(Audioplayer_1611630612_e517fa38aa.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped keeps a no_track title but blanks any other title text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing re-reads duration, position and title from the service and restarts
                    // the progress updater through refreshPlaybackUi.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change; the cache task then updates their
                // cache states and redraws again only if it changed any.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states of the rows follow the new player state; the task redraws the
                // list when it changed any.
                cacheTask = new CacheSyncTask();
                // The activity reference must be set before execute, because doInBackground and
                // onPostExecute read everything through it.
                cacheTask.activity = Audioplayer_1611630612_e517fa38aa.this;
                cacheTask.execute();
            }
            else if ("com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time text; nothing happens while the seek bar is not
                // cached, as after onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev841869.app995612.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, matching
                // the Stopped case above.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                }
                setTrackTitleText(trackTitle);
            }
            else if ("com.mivorio.dev841869.app995612.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev841869.app995612.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String error = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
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
     * Receives the playlist manager's broadcasts. A loaded or expanded playlist replaces the shown
     * one and is handed to the service; a failed load triggers an expansion; an expand error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it isn't playing another playlist
                boolean syncService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the current repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Both modes, like syncService, are read before the field is replaced, since
                // getEffectiveRepeatMode and getEffectiveShuffleMode fall back on the old playlist
                // and syncService compares against it.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // The manager exposes the loaded playlist through a static getter; null leaves
                // both the shown playlist and the service alone.
                Playlist playlist = Audioplayer_1611630612_e517fa38aa_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1611630612_e517fa38aa.this.playlist = playlist;

                    // Restore settings
                    Audioplayer_1611630612_e517fa38aa.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1611630612_e517fa38aa.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track when it plays this
                    // playlist; the setPlaylist below then covers a service with no playlist or
                    // with the same one.
                    syncServicePlaylist(Audioplayer_1611630612_e517fa38aa.this.playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist, now carrying the restored modes, is written back
                    // through the manager.
                    savePlaylistState();
                    if (syncService) {
                        audioService.setPlaylist(Audioplayer_1611630612_e517fa38aa.this.playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built anew from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the service if it isn't playing another playlist
                boolean syncService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the current repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist playlist = Audioplayer_1611630612_e517fa38aa_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1611630612_e517fa38aa.this.playlist = playlist;

                    // Restore settings
                    Audioplayer_1611630612_e517fa38aa.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1611630612_e517fa38aa.this.playlist.shuffleMode = shuffleMode;

                    // Same steps as for a loaded playlist, but unlike PLAYLIST_LOADED no SAVE is
                    // sent here; expandPlaylist set SAVE_AFTER_EXPANDING on its request.
                    syncServicePlaylist(Audioplayer_1611630612_e517fa38aa.this.playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (syncService) {
                        audioService.setPlaylist(Audioplayer_1611630612_e517fa38aa.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; neither action
     * changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev841869.app995612.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private Audioplayer_1611630612_e517fa38aa.PlaylistManagerReceiver playlistManagerReceiver;

    // Makes the service play the freshly loaded playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one below.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Playlist.prepareComparison is called before any of the comparisons below, so the
                // isEqual and isSamePlaylist checks follow whatever it sets up.
                Playlist.prepareComparison();
                // isEqual is checked against the field playlist, which both callers have already
                // set to newPlaylist; when equal, only the player state is carried over.
                if (!audioServicePlaylist.isEqual(playlist)) {
                    // A service playing a different playlist keeps it and is not touched at all.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by its uri; for example an index of -1, with a current
                    // item whose uri sits at position 2 and an item search that misses, gives 2.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (!AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            trackIndex = newPlaylist.indexOf(curItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(curItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the row menu: the item id is the playlist index and the group id selects the action,
     * both decoded in onContextItemSelected. An invalid index produces an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUPID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the ringtone, notification, alarm and share entries,
                // under a generic title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // The ringtone entry only appears on devices that report a phone type, or whose
                // TelephonyManager is missing.
                if (isCellularPhone()) {
                    menu.add(REQUEST_CODE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(REQUEST_CODE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(REQUEST_CODE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUPID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Yields "audio_event": the lowercased type name followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Starts SetRingtoneService for the track at index with the given RingtoneManager type. It
     * first checks that storage is mounted, that the playlist and item exist, that the item is not
     * a live stream, and that a ringtone is not being set on a device without a phone type; each
     * failed check shows a toast instead.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's audio folder and the type;
                        // its result comes back as a RINGTONE_SET or ERROR broadcast.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        setRingtoneIntent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of setting a ringtone: with storage permission granted it proceeds at once and
     * clears the pending values; otherwise it keeps them and asks, showing a rationale dialog
     * first when the system says one is due.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        // Stored first, so the rationale dialog and onRequestPermissionsResult can still use them
        // after this method returns.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // The request code comes from the pending field, which still holds
                            // requestCode here, so the result arrives under 1, 2 or 3.
                            ActivityCompat.requestPermissions(Audioplayer_1611630612_e517fa38aa.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            };
            // The negative button and a cancel both drop the pending request.
            showChoiceDialog(message, listener, cancelListener);
        }
        else {
            // Without a rationale the system prompt is shown directly; onRequestPermissionsResult
            // finishes the work.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Shows an OK/Cancel dialog; both buttons share one listener, which tells them apart by its
     * which argument.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Return from the write-settings screen: if the permission is now held, the stored request
     * resumes at the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set, since a cancel in between resets them to -1.
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step when the app may not write system settings: stores the request and asks, through
     * a dialog, whether to open the system screen for this package. The answer arrives in
     * onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev841869.app995612"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                int itemId = (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // OFF and any other unmatched mode check the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu uses the playlist index as each item's id and encodes the action in
        // the group id. An id of -1 is left to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog; onPrepareDialog then starts
        // the matching metadata task.
        if (groupId == GROUPID_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
            return true;
        }
        // Shared by the share case and by the download and delete cases that start the cache
        // service with an intent.
        Intent intent = null;
        // Group ids 1, 2 and 3 equal REQUEST_CODE_RINGTONE, REQUEST_CODE_NOTIFICATION and
        // REQUEST_CODE_ALARM, and 4 equals GROUPID_SHARE. onCreateTrackContextMenu adds the groups
        // under the same names.
        switch (groupId) {
            case REQUEST_CODE_RINGTONE:
                if (ringtoneAllowed) {
                    // Each ringtone type needs the write-settings permission first and storage
                    // permission second; both steps keep the request code and index in the pending
                    // fields.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
                    }
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
                    }
                }
                break;
            case REQUEST_CODE_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
                    }
                }
                break;
            case GROUPID_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An item without title or uri gives an empty message, so the text
                            // falls back to the listening-to string with the app name.
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUPID_QUEUE_FOR_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are queued.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents from matching earlier ones built from equal intents.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = Audioplayer_1611630612_e517fa38aa.this.playlist;
                        String title = audioItem.title;
                        // Intent that goes with the download request as the autoplay
                        // PendingIntent: it plays this track with its playlist id, manager prefix
                        // and title.
                        Intent playIntent = new Intent("com.mivorio.dev841869.app995612.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1611630612_e517fa38aa_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev841869.app995612.extra.TITLE", title);
                        }
                        // A PendingIntent that reloads this screen's playlist file travels with
                        // the play intent.
                        Intent loadPlaylistIntent = Audioplayer_1611630612_e517fa38aa_PlaylistManager.createLoadIntent(this, "Audioplayer_1611630612_e517fa38aa_playlist.json");
                        playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadPlaylistIntent,
                                0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUPID_QUEUE_FOR_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without playback: a DOWNLOAD intent with autoplay off
                        // when the cache service is not bound, else downloadFile.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case GROUPID_DELETE_FROM_CACHE:
                // Needs a bound cache service; the download for the item's uri is cancelled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play cases simply play the row's track.
            case GROUPID_PLAY_CACHE:
            case GROUPID_PLAY_CACHE_LOCAL:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUPID_PAUSE_CACHE:
                // Pause and stop only act when the service and playlist exist and the row is the
                // current track of the playlist the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUPID_STOP_CACHE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUPID_RESET_CACHE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service also seeks to 0; any other row only gets
                    // its saved cache position set to 0. Rows are redrawn only when something was
                    // reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.savePosition(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.savePosition(playlist.getUri(index), 0);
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
            case GROUPID_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Delete goes through an intent when the cache service is not bound,
                        // otherwise straight to deleteCache.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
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
     * Handles the control buttons. Play, pause and stop act only with a connected service; prev
     * and next drive the service when it plays this playlist, otherwise they only move the local
     * playlist's current index; shuffle and repeat cycle the effective mode.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this playlist before sending the play intent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // TRACK_INDEX is the playlist's current index, which can be -1 when none is set,
                // or 0 without a playlist.
                playIntent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // Prev asks the service for its previous track only while the service plays this
            // playlist.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                // Without the service on this list only the highlighted row moves; nothing starts
                // playing.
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
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a confirming toast.
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            switch (mode) {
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

    /**
     * A row tap plays that track; negative indices are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the controls and the list, restores saved dialog and spinner state, then obtains the
     * playlist either by building it from resource arrays or through the playlist manager, whose
     * answer arrives later as a broadcast. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1611630612_e517fa38aa_activity_title);
        // The controls stub is inflated with the music_controls layout; setInflatedId with NO_ID
        // leaves the inflated root's own id unchanged.
        ViewStub previewStub = (ViewStub)findViewById(R.id.music_controls);
        if (previewStub != null) {
            previewStub.setLayoutResource(R.layout.music_controls);
            previewStub.setInflatedId(View.NO_ID);
            View musicControls = previewStub.inflate();
            if (musicControls == null) {
                previewStub.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached; each button found routes its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, as it is used without a null check here and later
        // by the receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }

        boolean getTrackInfo;
        // Restores the track info dialog contents, status text and spinner flags. A saved
        // pendingTrackInfoItem means a metadata fetch was running, which counts like a shown
        // dialog for the load age below.
        if (savedInstanceState != null) {
            getTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = getTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            getTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack" , -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;

        // If no playlist manager is loading a playlist, set up our playlist
        if (!Audioplayer_1611630612_e517fa38aa_PlaylistManager.isLoading(this)) {
            // Expandable items need the playlist manager, so the saved playlist file is loaded and
            // the refresh action is kept.
            playlistExpandable = Playlist.hasExpandableItems(this, R.array.Audioplayer_1611630612_e517fa38aa_track_types, R.array.Audioplayer_1611630612_e517fa38aa_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // The load max age is one day, 24*60*60*1000 = 86,400,000 ms, or 0 when a track
                // info dialog is shown or being fetched.
                loadPlaylistIfStale(!showingTrackInfo && !getTrackInfo ? 24 * 60 * 60 * 1000 : 0L);
            }
            else {
                // Just load from static arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same playlist key string that expandPlaylist uses.
                expander.playlistKey = "Audioplayer_1611630612_e517fa38aa/playlist_12";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audioplayer_1611630612_e517fa38aa_track_files,
                        R.array.Audioplayer_1611630612_e517fa38aa_track_titles,
                        R.array.Audioplayer_1611630612_e517fa38aa_track_descriptions,
                        R.array.Audioplayer_1611630612_e517fa38aa_track_types);
                // The built playlist starts with the effective modes and names this activity class
                // as its callback.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.callbackClassName = getClass().getName();
                playlist = resourceExpander.build();
                // Shows the list and may auto-play if the service is already bound.
                refreshPlaylistView();
            }
        }
        // Otherwise the playlist manager is already busy with our playlist
        else {
            // On a fresh start the flags are computed here; after recreation the saved values
            // stand.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.hasExpandableItems(this, R.array.Audioplayer_1611630612_e517fa38aa_track_types, R.array.Audioplayer_1611630612_e517fa38aa_track_files);
            }
            // Just make sure the spinner is visible if we're expanding
            if (Audioplayer_1611630612_e517fa38aa_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial tint from the toolbar theme, before any swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu; the refresh item stays only when refreshActionNeeded is set, and
     * then picks up a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Returns true for handled items; otherwise the superclass gets them. Repeat entries need a
     * playlist to count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expanded
                // playlist.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // With a service track the message is the listening-to text for the now-playing
                // title, then a space and the item's shareable uri; for example title "Song A" and
                // uri U give the listening-to text for "Song A" followed by " U". Otherwise the
                // playlist's current item is used, and an empty result falls back to the app name.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries set the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Handled items stop here; any other item goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves scroll position, player state and current track each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For expandable playlists, a restart re-expands when the manager's stored status is EXPANDED,
     * or reloads a saved playlist with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1611630612_e517fa38aa_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, status and spinner state for onCreate. The scroll offset is read from the live
     * dialog view and saved only while the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service once, guarded by serviceBound and bindRequested, binds the cache
     * service, registers the four local receivers, then refreshes the controls from whatever
     * service is already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The START action with PLAYER_TYPE 0 is the bind intent; BIND_AUTO_CREATE creates the
        // service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev841869.app995612.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; cacheServiceBound, set on connection, decides the unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only when null, and onStop nulls it after unregistering, so
        // each start registers exactly one of each.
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
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev841869.app995612.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache task, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1611630612_e517fa38aa_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even if the connection never completed, as long as bindService was called.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling seekBar also ends the progressUpdater loop at its next tick.
        trackTitleView = null;
        seekBar = null;
        // progressStartPending is cleared too, so no spinner is carried past onStop.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Treats the device as a phone when a phone type is reported or no TelephonyManager is
     * available.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 there is no write-settings check, so the permission counts as held.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * True only when the service is connected, a playlist is shown and the service holds the same
     * playlist according to isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager service to load this screen's playlist file, passing maxAge in
     * milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.action.LOAD", null, this, Audioplayer_1611630612_e517fa38aa_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", "Audioplayer_1611630612_e517fa38aa_playlist.json");
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes the shown playlist as the manager's current one, then sends the SAVE intent for
     * this screen's file.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.action.SAVE", null, this, Audioplayer_1611630612_e517fa38aa_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", "Audioplayer_1611630612_e517fa38aa_playlist.json");
        Audioplayer_1611630612_e517fa38aa_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the progress view on the refresh item, or remembers the request until
     * onCreateOptionsMenu supplies the item.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Publishes a playlist built with this screen's key, source and current modes as the manager's
     * current playlist, then asks the manager to expand the resource track arrays; the outcome
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630612_e517fa38aa.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1611630612_e517fa38aa_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audioplayer_1611630612_e517fa38aa/playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.callbackClassName = getClass().getName();
        Audioplayer_1611630612_e517fa38aa_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1611630612_e517fa38aa_track_files);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1611630612_e517fa38aa_track_titles);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611630612_e517fa38aa_track_descriptions);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1611630612_e517fa38aa_track_types);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", "Audioplayer_1611630612_e517fa38aa_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to save the expanded list; the PLAYLIST_EXPANDED
        // handler sends no SAVE of its own.
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Puts the playlist into the adapter, creating the adapter on first use, restores the scroll
     * position, then starts any pending auto-play. Auto-play only happens when the service is
     * stopped or paused on another playlist, and a pending track index is consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1611630612_e517fa38aa));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Start playing if we need to
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example a service paused on this same playlist stays paused, while a stopped
                // one, or one paused on another playlist, plays the requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no index pending and no first-track request, nothing more happens;
                // autoPlayFirstTrack is already false.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                    // Auto-play starts with the first item in the list
                    playTrackAt(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the saved preference first, then the shown playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode ret = loadSavedShuffleMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            }
            else if (audioService != null) {
                ret = audioService.getShuffleMode();
            }
            else {
                ret = DEFAULT_SHUFFLE_MODE;
            }
        }
        return ret;
    }

    /**
     * Resolves the repeat mode in the same order: saved preference, shown playlist, service, then
     * OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode ret = loadSavedRepeatMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            }
            else if (audioService != null) {
                ret = audioService.getRepeatMode();
            }
            else {
                ret = DEFAULT_REPEAT_MODE;
            }
        }
        return ret;
    }

    /**
     * Returns the saved shuffle mode, or null when none was saved.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode ret = null;
        if (prefs != null) {
            // The PLAYLIST_MODE key holds the shuffle mode name. A missing key gives null, and a
            // stored name that is not a constant makes valueOf throw.
            String modeStr = prefs.getString(KEY_PLAYLIST_MODE, null);
            ret = (modeStr != null) ? Playlist.ShuffleMode.valueOf(modeStr) : null;
        }
        return ret;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode ret = null;
        if (prefs != null) {
            // A missing key gives null. Any stored value must be the name of a RepeatMode
            // constant.
            String modeStr = prefs.getString(KEY_REPEAT_MODE, null);
            ret = (modeStr != null) ? Playlist.RepeatMode.valueOf(modeStr) : null;
        }
        return ret;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * SHUFFLE only re-tints the current drawable with the accent color; every other mode resets
     * the shuffle drawable and dims it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(drawable);
                    shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(drawable);
                    shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, updates the
     * icon, saves the mode name and shows the optional toast. Switching to SHUFFLE reshuffles
     * right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If we're changing to shuffle mode, then we should shuffle the playlist immediately
                playlist.shuffle();
            }
        }
        Playlist serviceList = ((audioService != null) ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the very same playlist object, it was already shuffled
                // above and is not shuffled a second time.
                if ((playlist == null) || (!serviceList.isIdentical(playlist))) {
                    // If we're changing to shuffle mode, then we should shuffle the playlist immediately
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the saved mode is in place before the next
                // getEffectiveShuffleMode call.
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service and on the shown playlist, updates the icon, saves the
     * mode under KEY_REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Reuses one Toast and replaces its text, so repeated taps update the message instead of
     * creating new toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with the
     * accent color, while OFF and unmatched modes are dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(drawable);
                    repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeat.setImageDrawable(drawable);
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(drawable);
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(drawable);
                    repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, and with a playlist its player state
     * name and current index, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // playerState must be non-null here, as name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * For example, title "Intro", album "Live" and artist "Band" give "Intro (Live, Band)". A
     * shareable uri is appended after a space. Without a title, the uri alone is used, and a
     * non-empty result is wrapped in the listening-to text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses hold the present fields in album, artist, year order, comma
                // separated; with no album and artist "Band" the result is "Intro (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is added for shareable items, after a space, since the title is never
                // empty at this point.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            }
            else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * True for a non-null uri other than the last one whose metadata download failed.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * A cache path counts as valid only with a bound cache service, a non-empty path, and an
     * existing file at the path the service resolves.
     */
    private boolean cacheIsValid(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Records the text in statusText before display, so it is saved and compared even when the
     * view is missing.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar and the current time; the seek bar is looked up when not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Only stops the blink once the time view is cached, and then makes the time visible again so
     * a stop never leaves it hidden.
     */
    private void resetTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time display while playback is paused
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag is read before it is flipped, so the view alternates between visible
                // and invisible on each tick.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist;
     * every other case shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean streaming = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                streaming = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (streaming) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (streaming) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs the seek bar, title, times and buttons with the service. With the service on this
     * playlist it reads duration and position and schedules progress updates while playing;
     * otherwise it resets everything to the no-track state and redraws the rows.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, so this also restores the seek bar reference that onStop
        // cleared.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a current track the bar stays enabled but sits at 0.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when no title view is cached, no
                    // status text exists or the status is no_track, so an error text shown earlier
                    // stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitleText(trackTitle);
                    }
                    String timeStamp;
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 shows as 0 and "0:00"; the total time likewise shows "0:00"
                    // for a duration of -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeStamp = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStamp = "0:00";
                    }
                    setCurrentTimeText(timeStamp);
                    int duration = audioService.getDuration();
                    timeStamp = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeStamp);
                    // Starts the one-second progress loop while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disabled so the bar cannot be dragged while this playlist is not playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Handler to update UI timer, progress bar etc.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs every second while the service plays, moving the seek bar and time text; the
            // loop ends once the service stops playing, seekBar is null or the service reference
            // is gone.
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

    /**
     * View of the track info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Creates the two managed dialogs: the track info dialog around trackInfoView, and an
     * indeterminate progress dialog shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent; the builder takes it as the dialog's content view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel clear showingTrackInfo, so saved state no longer
                                // marks the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog builds and prepares it afresh. Without a running
                        // task nothing is removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the progress dialog it starts the metadata fetch matching the pending item; for the
     * track info dialog it fills each section from the stored fields and hides empty ones.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams use the HTTP metadata task unless their uri matches the last
                    // failed one.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.DownloadCallbacks callback = new TrackInfoTask.DownloadCallbacks() {
                                @Override
                                public void onDownloadedMetadata(StreamMetadata metaData) {
                                    showTrackInfo(item, metaData);
                                }

                                @Override
                                public void onDownloadFailed() {
                                    // Remembered so the next request for this stream skips the
                                    // download.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };
                            HttpMetadataTask streamTask = new HttpMetadataTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream whose last fetch failed goes straight to the dialog with empty
                        // metadata, which shows only the title and description.
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    AudioMetadataTask.DownloadCallbacks callback = new AudioMetadataTask.DownloadCallbacks() {
                        @Override
                        public void onDownloadedAudioMetadata(final TrackInfo metaData) {
                            // Both audio callbacks clear the task and pending item first, then
                            // post to the handler to swap the progress dialog for the track info
                            // dialog, or just close it on error.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = (metaData != null) ? metaData.getArtist() : "";
                                        trackInfoAlbum = (metaData != null) ? metaData.getAlbum() : "";
                                        trackInfoYear = (metaData != null) ? metaData.getYear() : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onErrorDownloadingAudioMetadata() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through a file descriptor opened from the playlist's audio
                    // folder; other items are fetched by uri with the remote task.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String audioFile = item.uri;
                            String audioFolder = (playlist != null) ? playlist.audioFolder : null;
                            // With folder "music" and uri "a.mp3" the path is "music/a.mp3"; a
                            // null or empty folder leaves just the uri.
                            String audioPath = (audioFolder != null) && !"".equals(audioFolder) ? audioFolder + "/" + audioFile : audioFile;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still opens, with only
                            // the item's title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Remote items are fetched by uri; the task's result reaches the callbacks
                    // above.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
                break;
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while showingTrackInfo is set; a missing or empty title
                // shows the no-title text.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTopSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream info and description each show heading,
                    // separator line and text together, or hide all three when the value is empty.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistTopSeparator != null) {
                            artistTopSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistTopSeparator != null) {
                            artistTopSeparator.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumTopSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumTopSeparator != null) {
                            albumTopSeparator.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumTopSeparator != null) {
                            albumTopSeparator.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearTopSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearTopSeparator != null) {
                            yearTopSeparator.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearTopSeparator != null) {
                            yearTopSeparator.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View scHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scTopSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (scHeader != null) {
                            scHeader.setVisibility(View.VISIBLE);
                        }
                        if (scTopSeparator != null) {
                            scTopSeparator.setVisibility(View.VISIBLE);
                        }
                        if (scView != null) {
                            scView.setText(trackInfoShoutcast);
                            scView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (scHeader != null) {
                            scHeader.setVisibility(View.GONE);
                        }
                        if (scTopSeparator != null) {
                            scTopSeparator.setVisibility(View.GONE);
                        }
                        if (scView != null) {
                            scView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTopSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTopSeparator != null) {
                            descriptionTopSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied through post, so it runs
                                // after this prepare step has finished.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionTopSeparator != null) {
                            descriptionTopSeparator.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores stream metadata for the track info dialog and shows it, working on the handler so
     * task callbacks can call it. Real metadata adds the song title below the item title and five
     * lines of server information; the artist, album and year fields are always emptied.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metaData) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcastInfo = "";
                    // The object returned by StreamMetadata.empty() is compared by reference and
                    // treated as no metadata.
                    if ((metaData != null) && (metaData != StreamMetadata.empty())) {
                        String divider = System.getProperty("line.separator");
                        // For example item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (metaData.getSongTitle().length() > 0) ? (item.title + divider + divider + metaData.getSongTitle()) : item.title;
                        // A non-zero status shows the server as online.
                        String serverState = getString((metaData.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metaData.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metaData.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, metaData.bitrate);
                        // Five lines joined by the line separator: server state, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastInfo = serverState +
                                divider +
                                currentListeners +
                                divider +
                                peakListeners +
                                divider +
                                maxListeners +
                                divider +
                                bitRate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track flags and states with the
     * shown playlist and the playing track, returning whether anything changed so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity, assigned before execute; all fields are read through it from the worker
         * thread.
         */
        Audioplayer_1611630612_e517fa38aa activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache settings are read once for the whole pass.
                boolean audioCacheEnabled = CachePreferences.isCacheEnabled();
                boolean allowConnectedQueuing = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the playing one, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUrl = audioItem.uri;
                            boolean itemIsPlaying = audioItem.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(fileUrl)) {

                                // We have it in cache
                                CacheItem item = activity.audioCacheService.getItem(fileUrl);

                                // If we have cache pinned on, and this cache is invalid, then unpin it
                                if (item.pinned) {
                                    // A pinned item is unpinned when caching is disabled or its
                                    // file no longer exists.
                                    if (!(audioCacheEnabled && activity.cacheIsValid(item.filePath))) {
                                        activity.audioCacheService.setItemFlag(fileUrl, false);
                                        changed = true;
                                    }
                                }

                                // Pin downloaded items whose file is still valid, reset the rest
                                else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED item is pinned when its file is valid
                                    // and reset to NONE otherwise; both count as a change.
                                    if (audioCacheEnabled && activity.cacheIsValid(item.filePath)) {
                                        activity.audioCacheService.setItemFlag(fileUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state read here decides the download and stop rules below.
                                CacheItem.CacheState state = item.status;

                                // Make sure we download it if necessary
                                if ((allowConnectedQueuing) && (state == CacheItem.CacheState.QUEUED)) {
                                    // Queued items are only started for downloadable tracks that
                                    // are not live streams, and only with auto-download on.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }

                                // The service says it's playing. If this item is not the one it's playing, stop it
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // when it is not the service's current track of this playlist.
                                    if ((!playlistIsPlaying) || (!itemIsPlaying)) {
                                        activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If it's playing in the media player, and has an item, then update its status
                            if (playlistIsPlaying && itemIsPlaying) {
                                // The playing track mirrors the service: STREAMING or PLAYING
                                // while playing, PAUSED while paused; a stopped service leaves it
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin and unpin rules run, with no playback states.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUrl = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fileUrl)) {

                                // We have it in cache
                                CacheItem item = activity.audioCacheService.getItem(fileUrl);

                                // If we have cache pinned on, and this cache is invalid, then unpin it
                                if (item.pinned) {
                                    // A valid pinned item is skipped without counting as a change.
                                    if (audioCacheEnabled && activity.cacheIsValid(item.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fileUrl, false);
                                }

                                // Pin downloaded items whose file is still valid, reset the rest
                                else {
                                    // Only DOWNLOADED items are considered in this branch; others
                                    // are skipped.
                                    if (item.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (audioCacheEnabled && activity.cacheIsValid(item.filePath)) {
                                        activity.audioCacheService.setItemFlag(fileUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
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

        /**
         * Redraws the rows on the main thread when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
