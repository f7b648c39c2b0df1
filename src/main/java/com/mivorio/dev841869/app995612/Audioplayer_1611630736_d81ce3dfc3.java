/*
 * Shows one audio player screen: a RecyclerView of tracks, built either from resource arrays or
 * from a saved JSON playlist, with play, pause, previous, next, shuffle, repeat and a seek bar.
 * Playback runs in AudioService and download state in AudioCacheService. The activity binds to
 * both in onStart, unbinds in onStop, and hands its Playlist object to the playback service
 * whenever a track starts. Changes come back as local broadcasts to four receivers registered in
 * onStart; they redraw the controls and the rows and launch CacheSyncTask, which brings each row's
 * cache record in line with playback and the files on disk. Expandable playlists are loaded,
 * expanded and saved by the playlist manager service, which passes the Playlist through its static
 * current-playlist slot around each request. Context-menu actions carry the action in the group id
 * and the row index in the item id; sound actions pass a write-settings step and a storage
 * permission step before SetRingtoneService starts.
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
 * Serves as the click listener for every control button, and as both the row-click listener and
 * the context-menu builder of PlaylistAdapter; refreshPlaylistView passes this activity to the
 * adapter three times for these roles.
 */
public class Audioplayer_1611630736_d81ce3dfc3 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
    private static boolean inite = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();
    /**
     * Stays -1 until onCreate looks the id up through AppInfo.getAppNameId; both share actions use
     * it to name the app when no track text is available.
     */
    int appTitleId = -1;
    /**
     * Action code of a sound request that is waiting on a permission: 1 ringtone, 2 notification
     * sound, 3 alarm, the same numbers as the context-menu group ids; -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index of that pending request, not a ringtone type.
     * requestStorageThenSetSound and requestWriteSettingsThenSet store it, and every outcome of
     * the permission flow resets it to -1 together with pendingRequestCode.
     */
    private int pendingRingtoneType = -1;
    /**
     * Each receiver field is non-null only while its receiver is registered: onStart creates and
     * registers it when the field is null, and onStop unregisters it and sets it back to null, so
     * a second onStart cannot register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new shuffle or repeat message replaces the
     * text of the toast already on screen instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. applyToolbarColor overwrites the starting value when it is given a
     * color or can resolve one from the toolbar theme.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyToolbarColor sets it to the theme's
     * dimmed form of primaryColor, or to primaryColor itself when the toolbar theme attribute does
     * not resolve.
     */
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * The playlist the activity will work with.
     */
    private Playlist playlist;
    /**
     * Indicates that the service has been bound to the activity.
     */
    private boolean serviceBound = false;
    /**
     * Reference to the actual <code>Service</code> instance.
     */
    private AudioService audioService;
    /**
     * Indicates that binding to the <code>AudioService</code> instance
     * has been requested but has not yet been completed.
     */
    private boolean bindRequested = false;
    /**
     * The <code>ServiceConnection</code> that handles the actual binding.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        /**
         * Binds the activity to the <code>AudioService</code> service
         * when a connection has been established.
         *
         * @param className The name of the service.
         * @param service   The <code>ServiceBinder</code> instance returned
         *                  by the service.
         */
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in its reference field. If that yields null,
            // audioService stays null and the checks below skip all playlist work, but
            // serviceBound is still set.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it draws the controls from whatever
            // list the service already holds; the calls at the end only adjust the mode
            // indicators.
            updatePlaybackUi();
            // When this list's track is paused, the time display starts blinking here, since the
            // Paused broadcast may have been sent while the activity was not listening.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // Three cases. If the service holds the same list, the activity adopts the service's
            // object, so both share one current index and shuffle order. If the service holds an
            // empty or null list, it takes the activity's list. If it holds a different non-empty
            // list, neither side changes and that playback is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setRestorePosition(false);
                }
                // autoPlayTrack comes from the AutoPlayTrack intent extra. It is reset to -1 after
                // one use so a later reconnection does not restart the track, and it also settles
                // any pending refresh start.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    // Without an auto-play track, a pending refresh starts the list from its first
                    // track.
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }
            // Drawn after the hand-over, because getCurrentShuffleMode and getCurrentRepeatMode
            // fall back to the playlist and the service when no saved mode exists.
            updateShuffleIndicator(getCurrentShuffleMode());
            updateRepeatIndicator(getCurrentRepeatMode());
        }

        /**
         * Receives notification that the service has been disconnected.
         *
         * @param className The name of the service.
         */
        @Override public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, and
            // onStop still unbinds, because bindRequested stays true.
            serviceBound = false;
        }
    };
    /**
     * These flags decide which context-menu actions are offered and carried out;
     * shareOptionEnabled decides whether the options-menu share item stays.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Last text put in the title. setTrackTitle writes it even when the view is missing, it is
     * saved across recreation, and several handlers compare it with the no_track string to tell
     * whether a real title is showing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blink tick: the tick shows currentTimeView when this is true and hides it
     * when false, then inverts the flag.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * track-info callbacks run there and may touch views and managed dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int autoPlayTrack = -1;
    /**
     * Each tick toggles currentTimeView between visible and invisible. It is started when this
     * list's track pauses, and stopTitleBlink ends it and leaves the view visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });
    /**
     * True from the cache service's onServiceConnected until onStop unbinds or the service
     * disconnects; onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;
            // The cache service is pointed at its working file and its playlist cache file every
            // time it connects, before any download or progress call from this screen reaches it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Audioplayer_1611630736_d81ce3dfc3_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnector = null;
        }
    };
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Polls the playback position once a second. It reschedules itself on the seek bar only while
     * the service reports playing, so pausing or stopping ends the loop, and updatePlaybackUi
     * starts it again later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int duration = audioService.getCurrentPosition();
            // -1 means the service knows no position. The seek bar still receives the value, but
            // the text falls back to 0:00 instead of a formatted time.
            if (duration != -1) {
                seekBar.setProgress(duration);
                setCurrentTimeText(TimeFormatter.format(duration));
            } else {
                seekBar.setProgress(duration);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * True when the track arrays need expansion by the playlist manager. Such a list comes from
     * the saved JSON or from an expansion, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next playlist arrival starts track 0 if the service is idle; it is cleared
     * once acted on.
     */
    private boolean playlistRefreshPending;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheBinding cacheConnector;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Latest cache sync started by a STATE_CHANGED broadcast; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info fields survive recreation through onSaveInstanceState and are shown by
     * onPrepareDialog; a null or empty text hides its whole section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context action until
     * showTrackInfo or a cancel clears it, and it is saved so a pending request survives
     * recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that isNewBadHtml compares against to decide whether a live stream's page is fetched
     * again; volatile, so a write from any thread is visible to reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Refresh item found in onCreateOptionsMenu. It is null while the menu is not built or has no
     * refresh item, and then startRefreshAnimation defers its request through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and onCreate
     * uses it to treat the start as a restore of that dialog.
     */
    boolean showingTrackInfo;

    /**
     * Gets the analytics event name that corresponds to this activity.
     *
     * @return The event name.
     */
    private static String getEventName() {
        // Gives "audio_event": the lowercase form of "Audio" followed by the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the activity type reported to analytics.
     */
    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1611630736_d81ce3dfc3_activity_title);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. With lastBadHtml null, any
     * non-null uri returns true; with lastBadHtml holding "s", passing "s" returns false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && ! html.equals(lastBadHtml));
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid
     * position adds nothing, and the info entry needs a non-null item.
     */
    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only while its flag is set and hasPhoneService reports a
                // phone radio.
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 in either argument means no swatch color. The first argument only recolors the controls
     * bar background. The second becomes the foreground color, so -1 there makes applyToolbarColor
     * derive one from the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(secondaryColor);
    }

    /**
     * Resolves the foreground color and its dimmed partner, then tints the controls. Input -1
     * takes the text color of the toolbar theme; if that attribute does not resolve, primaryColor
     * keeps its previous value. Given an opaque red, primaryColor becomes that red and
     * secondaryColor the theme's dimmed form of it.
     */
    private void applyToolbarColor(int primaryColor) {
        if (primaryColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }
        // primaryColor tints play, pause, previous, next, the title and both time texts.
        // secondaryColor tints the shuffle and repeat indicators here; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to primaryColor for active modes.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match the reads in onCreate. The scroll offset is measured only
     * while the dialog is showing; otherwise its key is absent and onCreate reads 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1611630736_d81ce3dfc3_activity_title);
        // The controls bar is a ViewStub inflated with NO_ID as its inflated id, so the inflated
        // root keeps the id from its own layout. The buttons found below live inside it, so this
        // step must come first.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The null checks keep a button already found; every button found routes its clicks to
        // onClick.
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
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // row updates need no re-measure of the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppNameId(this);
        }
        // True when the saved state shows the track-info dialog open, or a track-info request
        // still in progress.
        boolean justRotated;
        if (savedInstanceState != null) {
            justRotated = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = justRotated;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                justRotated = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back into the title view at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            justRotated = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistRefreshPending = false;
        // While the playlist manager is busy loading or expanding, its result will arrive as a
        // broadcast, so no new request is sent. Otherwise an expandable list is loaded from its
        // saved JSON through the manager, and a plain list is built at once from the resource
        // arrays and shown.
        if (! Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1611630736_d81ce3dfc3_track_types,
                    R.array.Audioplayer_1611630736_d81ce3dfc3_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring the track-info dialog passes a maximum age of 0; a normal start
                // accepts a saved file up to 86400000 ms (24 hours) old.
                loadPlaylist(justRotated || showingTrackInfo ? 0 : 86400000);
            } else {
                // The expander takes files, titles, descriptions and types from parallel resource
                // arrays, and the current shuffle and repeat modes, so the new list starts in the
                // user's modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audioplayer_1611630736_d81ce3dfc3/playlist_14";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Audioplayer_1611630736_d81ce3dfc3_track_files,
                        R.array.Audioplayer_1611630736_d81ce3dfc3_track_titles,
                        R.array.Audioplayer_1611630736_d81ce3dfc3_track_descriptions,
                        R.array.Audioplayer_1611630736_d81ce3dfc3_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getCurrentShuffleMode();
                tracksExpander.repeatMode = getCurrentRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start both flags are recomputed; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this,
                                R.array.Audioplayer_1611630736_d81ce3dfc3_track_types,
                                R.array.Audioplayer_1611630736_d81ce3dfc3_track_files);
            }
            // Only an expansion spins the refresh item; a load in progress shows no spinner.
            if (Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        /**
         * Remembers the current display rotation.
         */
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for theme colors, which stay until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        /**
         * Binds to the audio playback service, creating it if needed.
         */
        if (! serviceBound && ! bindRequested) {
            // bindRequested is set before bindService, so a second onStart before
            // onServiceConnected does not bind again; onStop clears both flags.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev841869.app995612.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every onStart. Its connection sets cacheServiceBound,
        // which onStop checks before unbinding.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        /**
         * Register our receiver for audio player state changes.
         */
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only within this process. The filter covers the
            // playback service's state, title, position, track and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app995612.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app995612.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        /**
         * Registers our receiver for status changes generated by the set ringtone service.
         */
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev841869.app995612.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        /**
         * Registers our receiver for responses from the playlist manager service.
         */
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app995612.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        /**
         * Updates the playback controls.
         */
        updatePlaybackUi();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            /**
             * Reloads or re-expands the playlist depending on its last status.
             */
            AdManager.reset();
            // EXPANDED runs the expansion again and SAVED reloads the JSON if it is at most
            // 86400000 ms old; any other status leaves the list as it is.
            PlaylistStatus status = Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override public void onPause() {
        super.onPause();
        // The scroll row and the list's state go to preferences here, so refreshPlaylistView can
        // restore the row when the list is shown again.
        saveListPosition();
        configurationChanging = false;
    }

    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Saving is skipped while the manager is still saving or expanding; expansions from
            // expandPlaylist ask for a save afterwards.
            if (! Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task reads activity fields off the main thread, so it is cancelled before the
        // services are unbound; its loops check isCancelled before each row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in progress is also unbound, which is why bindRequested counts here.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // View references are dropped so the setters look the views up again after a restart;
        // updatePlaybackUi also finds the seek bar again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Releases any resources allocated by the activity.
     */
    @Override public void onDestroy() {
        // A running metadata fetch is cancelled and the pending item dropped; audioService is
        // cleared only here, not on unbind.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsThenSet uses. If the user granted
        // write-settings access, the stored action code and track index continue to the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50 /* Write Settings */) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStorageThenSetSound(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Play hands this screen's list to the service, replacing whatever it held, and starts its
        // current track, or track 0 without a list.
        if (id == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, the service moves the track itself. Otherwise
            // only the list's cursor moves, and the rows are redrawn to show the new current row.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF; each change shows its toast.
            Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Creates the options menu.
     *
     * @param menu The menu to be created.
     * @return Returns <code>true</code> if the menu creation operation
     * is successful.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is allowed, the share item is forced onto the action bar with its icon;
        // otherwise it is removed.
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set. Keeping it in refreshMenuItem
        // lets startRefreshAnimation attach a spinner, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu opens, so
        // they follow changes made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Processes an options menu selection event.
     *
     * @param item The menu item selected by the user.
     * @return Returns <code>true</code> if the event should be consumed.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // Shuffle choices leave handled false, so the item also goes to the superclass. Repeat
        // choices need a playlist and are consumed only when one exists.
        if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.refresh) {
            // Refresh saves the scroll row, then asks the manager to expand the list again; the
            // result returns as PLAYLIST_EXPANDED.
            handled = true;
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.share) {
            handled = true;
            // The share text prefers the service's loaded track: listening_to around its
            // now-playing text, then its uri if shareable. Without a loaded track it uses the
            // list's current item through buildNowPlayingText, and if still empty, listening_to
            // around the app title.
            String messageText = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                String nowPlayingText = audioService.getNowPlayingText();
                // Empty text or the no_track placeholder adds no words, so only the uri may end up
                // in the message.
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        ! nowPlayingText.equals(getString(R.string.no_track))) {
                    messageText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null) {
                    if (currentTrack.hasShareableUri()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentTrack.uri;
                    }
                }
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        messageText = buildNowPlayingText(currentTrack);
                    }
                }
            }
            if (messageText.length() == 0) {
                messageText = getString(R.string.listening_to, AppInfo.getTitle(this, appTitleId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(shareIntent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Examples: title A, artist B and year Y give "A (B, Y)"; title A and album C give "A (C)". A
     * shareable uri is appended after a space. Without a title, only the uri is used. The result
     * goes through listening_to, and is empty when the inner text is.
     */
    private String buildNowPlayingText(AudioItem currentTrack) {
        String nowPlayingText = "";
        if (currentTrack != null) {
            String title = currentTrack.title;
            if (title != null && title.length() > 0) {
                String artist = currentTrack.artist;
                String album = currentTrack.album;
                String year = currentTrack.year;
                boolean artistExists = (artist != null && artist.length() > 0);
                boolean albumExists = (album != null && album.length() > 0);
                boolean yearExists = (year != null && year.length() > 0);
                if (artistExists || albumExists || yearExists) {
                    // More cases: title A with only year Y gives "A (Y)"; artist B and album C
                    // give "A (B, C)"; all three give "A (B, C, Y)".
                    String combined = title + " (";
                    if (artistExists) {
                        combined += artist;
                        if (albumExists) {
                            combined += ", " + album;
                        }
                        if (yearExists) {
                            combined += ", " + year;
                        }
                    } else if (albumExists) {
                        combined += album;
                        if (yearExists) {
                            combined += ", " + year;
                        }
                    } else if (yearExists) {
                        combined += year;
                    }
                    title = combined + ")";
                }
                if (currentTrack.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentTrack.uri;
                }
                nowPlayingText = title;
            } else {
                String uri = currentTrack.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = currentTrack.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialog 2 shows track info, and 3 is the indeterminate progress shown while info
        // is fetched. Each is created once and reused by showDialog until removeDialog discards
        // it.
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both closing paths clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress stops the fetch and removes the dialog, so the next
                // request builds a fresh one; with no task running, the cancel does nothing more.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    @Override protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2). Each section shows its text when the value is non-empty,
        // and is hidden with its heading and divider when null or empty; a missing title shows
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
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
                            // The saved scroll offset is applied through post, after the new
                            // description text is set, so it runs once the current work on the
                            // main thread is done. The offset is restored only when a description
                            // is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
            }
        } else if (id == 3) {
            // Showing the progress dialog starts the fetch. Recorded files read their tags from an
            // asset or over HTTP. Live streams fetch their status page only when isNewBadHtml
            // accepts the uri; otherwise empty metadata is shown at once.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (! item.type.isLiveStream()) {
                    trackInfoItem = item;
                    TrackInfoOutcome infoOutcome = new TrackInfoOutcome() {
                        @Override public final void trackInfoReady(StreamMetadata metaData) {
                            showTrackInfo(item, metaData);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(infoOutcome);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // The asset path is folder + "/" + uri when a folder is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // The asset's file descriptor goes to the task. If openFd throws, the
                            // progress dialog is removed and the info dialog opens without
                            // metadata, posted so this runs after the prepare call returns.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(infoOutcome);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoOutcome outcome = new TrackInfoOutcome() {
                            @Override public final void trackInfoReady(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        DownloadCallbacks callbacks = new DownloadCallbacks(outcome);
                        trackInfoTask = callbacks;
                        callbacks.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after this prepare call has returned.
                handler.post(new Runnable() {
                    @Override public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Completion path for every fetch. The task and item fields are cleared at once; view and
     * dialog work is posted to handler so it runs on the main thread, whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metaData) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    removeDialog(3);
                    // Metadata counts when it is non-null and not the object
                    // StreamMetadata.empty() returns, compared by reference. A stream's song title
                    // goes below the track title after two line separators, e.g. "Station", a
                    // blank line, then "Song".
                    if (metaData != null && metaData != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metaData.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metaData.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online when status is non-zero, else offline; current
                        // and unique listeners; peak listeners; maximum listeners; bitrate.
                        trackInfoShoutcast = "" +
                                getString(metaData.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        metaData.currentListeners, metaData.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, metaData.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, metaData.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so those sections stay
                    // hidden; only title, stream lines and description show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // view.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The item id carries the row index and the group id the action, as set when the entries were
     * added. An id of -1 or an unknown group goes to the superclass.
     */
    @Override public boolean onContextItemSelected(final MenuItem item) {
        boolean consumed = true;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Download and play: a play intent with this index, the playlist id, the manager
                // prefix and the title is wrapped in a PendingIntent and handed to the cache
                // service with the download request. Live streams and items that are not
                // downloadable are ignored.
                case 11: { /* Download and Play */
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (! audioItem.type.isLiveStream()) {
                                    PendingIntent pendingIntent;
                                    // Each PendingIntent takes its own code from
                                    // RequestCodes.next(), so the play intent and the
                                    // playlist-load intent stay distinct from each other and from
                                    // earlier requests.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = playlist;

                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.mivorio.dev841869.app995612.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", index);
                                    playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                                    }
                                    playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.getPrefix());
                                    if (title != null && ! title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev841869.app995612.extra.TITLE", title);
                                    }
                                    // The play intent also carries a PendingIntent that loads this
                                    // screen's playlist JSON through the manager.
                                    Intent playlistIntent = Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.createLoadIntent(this, "Audioplayer_1611630736_d81ce3dfc3_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                                    pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // Without a bound cache service, the same request goes out
                                        // as a DOWNLOAD intent with AUTOPLAY set.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent intent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 17: { /* Stop */
                    // Stop and pause act only when the service holds this list and the row is its
                    // current track; any other row is ignored.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.playlistIndex = 0;
                            audioService.setRestorePosition(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 16: { /* Pause */
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playlistIndex = 0;
                                audioService.setRestorePosition(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 18: { /* Reset */
                    if (audioService != null && playlist != null) {
                        boolean itemReset = false;
                        // Reset zeroes progress. For the service's current track of this list, the
                        // service also seeks to 0. Any other row only has its cached progress
                        // zeroed, which needs the cache service bound. Rows are redrawn only when
                        // something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playlistIndex = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            itemReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            itemReset = true;
                        }
                        if (itemReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 12: { /* Download */
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download without autoplay; live streams are skipped, and without a bound
                        // service the request goes as a DOWNLOAD intent.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (! audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 19: { /* Uncache */
                    // Uncache goes through the bound service, or through a DELETE intent when the
                    // service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: { /* Cancel Download */
                    // Cancelling a download needs the bound cache service; without it nothing is
                    // sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 15: /* Play */
                case 14: { /* Play */
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Share uses the row's own item, falling back to listening_to around the app title
                // when buildNowPlayingText returns an empty string.
                case 4: { /* Share */
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        String sendText;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                sendText = buildNowPlayingText(audioItem);
                                if (sendText.length() == 0) {
                                    sendText = getString(R.string.listening_to, AppInfo.getTitle(this, appTitleId));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                case 6: { /* Show Track Info */
                    // The item is stored before showDialog(3), because onPrepareDialog reads
                    // trackInfoItem to start the fetch.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Sound actions need write-settings access first, on M and later, and then the
                // storage permission; the group id serves as the action code in both steps.
                case 3: { /* Set Alarm */
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;
                }

                case 2: { /* Set Notification */
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;
                }

                case 1: { /* Set Ringtone */
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;
                }

                default: {
                    consumed = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * The request code is the action code. Codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE
     * (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4), and pendingRingtoneType supplies the track
     * index.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared whatever the outcome, so a later grant cannot replay an old request.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void requestStorageThenSetSound(int actionCode, int trackIndex) {
        /**
         * Checks for the storage permission and then sets the track
         * as the requested sound.
         */
        pendingRequestCode = actionCode;
        pendingRingtoneType = trackIndex;
        // Not yet granted: a rationale dialog comes first when the system says one should be
        // shown, and the grant arrives in onRequestPermissionsResult under the action code.
        // Already granted: the sound is set now and the pending values cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1611630736_d81ce3dfc3.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionCode);
            }
        } else {
            // Actions 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // sets nothing but still clears the pending values.
            switch (actionCode) {
                case 1:
                    setTrackAsSound(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showPermissionDialog(String rationaleText,
                                      DialogInterface.OnClickListener allowHandler,
                                      DialogInterface.OnCancelListener denyHandler) {
        // Both buttons share allowHandler, which tells them apart by its which argument;
        // dismissing the dialog with back or an outside touch goes to denyHandler.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationaleText)
                .setPositiveButton(android.R.string.ok, allowHandler)
                .setNegativeButton(android.R.string.cancel, allowHandler)
                .setOnCancelListener(denyHandler);
        builder.create().show();
    }

    private boolean canWriteSettings() {
        // Before M, writing system settings needs no runtime grant, so the answer is true; from M
        // on, the user's grant is checked.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    private void requestWriteSettingsThenSet(int actionCode, int trackIndex) {
        pendingRequestCode = actionCode;
        pendingRingtoneType = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants this package
                                // write-settings access; the result returns to onActivityResult
                                // with request code 50.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev841869.app995612"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    }
                });
    }

    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only a device reporting
        // PHONE_TYPE_NONE gets false.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTrackAsSound(int trackIndex, int settingsCategory) {
        /**
         * Sets the selected file as the ringtone, notification sound or alarm.
         */
        if (isExternalStorageMounted()) {
            // Each failure ends in a toast: no mounted external storage, no playlist, an invalid
            // index, a live stream, or a ringtone on a device without phone service. Notification
            // and alarm sounds skip the phone check.
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (! audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || settingsCategory != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type; its RINGTONE_SET and ERROR broadcasts reach
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_TYPE", settingsCategory);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(settingsCategory)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(settingsCategory)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types; any other value throws IllegalArgumentException,
     * so callers must pass one of those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Applies the mode to both the activity's list and the service's list, redraws the indicator,
     * and stores the enum name under PLAYLIST_MODE so getCurrentShuffleMode returns it later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no activity list or isIdentical
            // reports it differs, so a list identical to the one shuffled above is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || ! servicePlaylist.isIdentical(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter, the activity's list through its field, and
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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
     * Puts a template playlist (key, source, modes, owner) into the manager's static
     * current-playlist slot, then sends an EXPAND intent naming the four resource arrays and the
     * JSON file, asking for a save afterwards. The result returns as PLAYLIST_EXPANDED or ERROR;
     * the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audioplayer_1611630736_d81ce3dfc3/playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1611630736_d81ce3dfc3_track_files);
        expandIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1611630736_d81ce3dfc3_track_titles);
        expandIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611630736_d81ce3dfc3_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1611630736_d81ce3dfc3_track_types);
        expandIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", "Audioplayer_1611630736_d81ce3dfc3_playlist.json");
        expandIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps the list into it afterwards; the saved
     * scroll row is restored either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1611630736_d81ce3dfc3));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // An auto-play or a pending refresh starts only when the service is stopped, or
                // paused on another list, so a service already playing is not interrupted. With
                // AutoPlayTrack 3 and a stopped service, track 3 starts. Both flags are cleared
                // after the check; with no service yet they stay set for onServiceConnected.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playlistRefreshPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Converts the stored name with valueOf, which throws IllegalArgumentException if the text is
     * not a ShuffleMode name; with nothing stored, SEQUENTIAL results.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Same scheme for repeat: the stored name or OFF, converted with valueOf.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Order: the saved preference, then the activity's list, then the service, then OFF; the later
     * sources are used only when the preference lookup yields null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A named preferences file, separate from the activity-private getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev841869.app995612.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as when no row is fully visible,
            // becomes 0. The list's player state and current index are stored beside it when a
            // list exists.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar and the current time display.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hands the given playlist to the service, keeping the service's
     * current track selected where possible.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // The service's playlist is replaced only when it is missing or is the same list. A
        // different list in the service makes this return early, so another screen's playback is
        // never taken over. Playlist.prepareComparison() runs before the comparisons below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's recorded index is kept only if its item is the one the service
                    // is playing. Otherwise the new list is searched for that item, then for its
                    // uri; after a reload that moved the playing track to row 5, the index becomes
                    // 5. -1 or an out-of-range index leaves the new list's own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state whether or not the two lists
                // were equal.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    private void startRefreshAnimation() {
        // Without a built menu the request is remembered, and onCreateOptionsMenu starts the
        // spinner once it finds the refresh item.
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change; onPause clears the flag again.
        configurationChanging = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    private boolean isPlayingThisPlaylist() {
        // Same-list test that decides whether controls, broadcasts and seek drags act on the
        // service; false when the service is absent or holds another list.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Updates the playback UI based on the current state of the
     * playback service.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, since onStop drops the reference; without a
        // seek bar nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // With no service, or another list playing, the controls show an idle no_track state and
        // the rows are redrawn.
        if (audioService == null || ! isPlayingThisPlaylist()) {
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
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view reference was dropped or no real title
            // shows, so a newer NOW_PLAYING_TEXT_CHANGED text is not overwritten; playTrackAt
            // drops trackTitleView to force the update.
            if (trackTitleView == null ||
                statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int mpTime = audioService.getCurrentPosition();
            if (mpTime != -1) {
                seekBar.setProgress(mpTime);
                setCurrentTimeText(TimeFormatter.format(mpTime));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            mpTime = audioService.getDuration();
            if (mpTime != -1) {
                setTotalTimeText(TimeFormatter.format(mpTime));
            } else {
                setTotalTimeText("0:00");
            }
            // The one-second position loop starts only while the service is playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is set on each refresh. Only user drags seek the service, and only for
        // this list; progress set by code is ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void stopTitleBlink() {
        // Blinking may have left the time hidden, so it is made visible after stopping; nothing
        // happens before currentTimeView has been found.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean mediaPlayerRunning) {
        // Pause shows only while the service plays this list; in every other case play shows.
        boolean isSelected = (mediaPlayerRunning && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isSelected) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isSelected) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and only switches to the active tint; the other
            // modes reset the icon and use the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so ALL_TRACKS ends with the
                    // primaryColor tint on the plain repeat icon, and differs from OFF by tint
                    // alone.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void playTrackAt(int index) {
        /**
         * Starts playing the track at the given index.
         */
        if (playlist != null) {
            // The item comes from the adapter; with no adapter, no item or no service, only the
            // list's cursor moves and nothing plays.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {

            // The service is given this list before the play intent, so TRACK_INDEX refers to rows
            // of this list.
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping trackTitleView makes updatePlaybackUi rewrite the title from the service.
            trackTitleView = null;
            /**
             * Updates the UI and request binding to the service if it is not already bound.
             */
            if (! serviceBound) {
                // Binding with the play intent also creates the service if needed; when already
                // bound, the controls refresh at once.
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The manager reads the list from its static current-playlist slot, so the slot is filled
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", "Audioplayer_1611630736_d81ce3dfc3_playlist.json");
        Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager's answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
     * PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", "Audioplayer_1611630736_d81ce3dfc3_playlist.json");
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives and handles broadcast messages.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev841869.app995612.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives responses from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each manager broadcast; loads and expansions replace the
         * activity's list with the manager's current playlist.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameAsService = true;
            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided against the old list before it is replaced: false with no service or
                // when the service holds another non-null list, true when its list is null or the
                // same. True therefore implies audioService is non-null.
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsService = false;
                }
                // The modes are read before the swap, so the user's choices carry over to the
                // loaded list.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the list is built by expansion instead.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded list arrived.
                stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, since valueOf throws otherwise;
                // only expansion errors stop the spinner.
                String status = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS");
                if (status != null) {
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives and handles broadcast messages: a track's cache state changed, so the list is
         * redrawn.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives audio player state change messages from the background service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives and handles broadcast messages.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playback are ignored entirely, errors included.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws
                // NullPointerException for a null name and IllegalArgumentException for an unknown
                // one.
                String state = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.STATE");
                intent.getIntExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the bar, shows play, ends blinking and blanks a real title;
                    // Paused blinks the time; Playing refreshes all controls; Preparing shows the
                    // coming title with the pause button and a zeroed time.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // The list is refreshed after every state change so row state indicators follow
                // playback; the cache records follow through the sync task.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // A new sync task starts on every state change; the field keeps the latest so
                // onStop can cancel it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audioplayer_1611630736_d81ce3dfc3.this;
                cacheSyncTask.execute();
            } else if ("com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev841869.app995612.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the service is stopped and a
                // real title is shown, any incoming text becomes an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (! "com.mivorio.dev841869.app995612.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev841869.app995612.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast replaces the title with its message when one is supplied.
                String errorMessage = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings each row's cache record in line with the files and with playback, off the main
     * thread, reading the activity's fields directly; activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1611630736_d81ce3dfc3 activity;

        @Override protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing happens without a list and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCacheAllowed = CachePreferences.isCacheEnabled();
                boolean isDownloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, rows are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentTrack = (isThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem item = activity.audioCacheService.getItem(fromUri);
                            // A record flagged cached keeps its flag only while caching is enabled
                            // and its file exists. With caching disabled, a cached record loses
                            // its flag and changed becomes true.
                            if (item.cached) {
                                boolean isCached = false;
                                if (isCacheAllowed) {
                                    if (activity.audioCacheService != null) {
                                        if (item.filePath != null && item.filePath.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(item.filePath));
                                            isCached = file.exists();
                                        }
                                    }
                                }
                                if (! isCached) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = false;
                                if (isCacheAllowed) {
                                    if (activity.audioCacheService != null) {
                                        if (item.filePath != null && item.filePath.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(item.filePath));
                                            isCached = file.exists();
                                        }
                                    }
                                }
                                if (isCached) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // state is read from the record fetched above. QUEUED rows are
                            // downloaded when auto-download is on; PLAYING or STREAMING on a row
                            // that is not the service's current track of this list becomes
                            // STOPPED.
                            CacheItem.CacheState state = item.state;
                            if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()) {
                                    if (! audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (! isThisPlaylist || ! isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track of this list is then marked STREAMING or PLAYING while
                        // the service plays, or PAUSED while it is paused; a stopped service
                        // leaves its record as it is.
                        if (isThisPlaylist) {
                            if (isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the cached-file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem item = activity.audioCacheService.getItem(fromUri);
                            if (item.cached) {
                                boolean isCached = false;
                                if (isCacheAllowed) {
                                    if (activity.audioCacheService != null) {
                                        if (item.filePath != null && item.filePath.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(item.filePath));
                                            isCached = file.exists();
                                        }
                                    }
                                }
                                if (! isCached) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = false;
                                if (isCacheAllowed) {
                                    if (activity.audioCacheService != null) {
                                        if (item.filePath != null && item.filePath.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(item.filePath));
                                            isCached = file.exists();
                                        }
                                    }
                                }
                                if (isCached) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when a record changed and the task was not cancelled.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            boolean stopped = isCancelled();
            if (! stopped && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
