/*
 * Runs each player screen through the same user jobs and rules, one parameter set per screen from
 * screens(). A test opens the screen with open(), then drives rows, buttons and menus as a user
 * would. Between steps, settle() hands every service start that Robolectric recorded either to a
 * service bound in setUp (AudioService, AudioCacheService, reached through bound) or to a worker
 * built on first use, then runs the main looper. runUntil repeats settle until a condition holds,
 * because the services work on their own threads. tearDown destroys the screen, unbinds, destroys
 * the workers and clears the static cache, so no test inherits another's state.
 */
package com.mivorio.dev841869.app995612;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the player screens, each driven as a user drives it, then the rules they rest on.
 * The services that a screen binds run for real; the test plays the system's part for the ones
 * it starts, and tells ShadowMediaPlayer and ShadowMediaMetadataRetriever what the sources hold.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The screens, one a line, and all that the tests expect of each: whether its playlist is
     * expanded by its manager (a feed), the rows it shows, and the row of a remote file and of a
     * live stream (-1 when it has none: the jobs on such a track cannot be reached there).
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry: the label the runner shows, the screen's class, then what the tests expect
        // of it; the rows are the titles the screen shows, in playlist order.
        return Arrays.asList(new Object[][] {
            screen(Audioplayer_1611630612_e517fa38aa.class, true, 1, -1, "High Tone", "Song", "First Tone", "Second Tone"),
            screen(Audioplayer_1611630333_dca79707bb.class, false, -1, 1, "Middle Tone", "Tone Radio", "Low Tone"),
            screen(Audioplayer_1611630680_d28274fbc1.class, false, -1, 2, "Low Tone", "High Tone", "Tone Radio"),
            screen(Audioplayer_1611630736_d81ce3dfc3.class, false, 0, -1, "Song", "Middle Tone", "High Tone"),
            screen(Audioplayer_1611630800_c97854d1a3.class, false, -1, -1, "High Tone", "Middle Tone", "Low Tone"),
            screen(Audioplayer_1611630096_06519b1220.class, true, 1, -1, "Low Tone", "First Tone", "Second Tone"),
            screen(Audioplayer_1611630284_5a7300c912.class, false, -1, -1, "Low Tone", "Middle Tone", "High Tone"),
        });
    }

    private static Object[] screen(Class<? extends Activity> type, boolean expandable, int fileRow, int streamRow,
            String... rows) {
        // substring(12, 22) takes the ten characters after "Audioplayer_" as the test's label; a
        // simple name shorter than 22 characters would throw here.
        return new Object[] {type.getSimpleName().substring(12, 22), type, expandable, fileRow, streamRow, rows};
    }

    /** Screens whose track info titles a file by its title tag rather than by its playlist entry. */
    private static final List<Class<?>> TAG_TITLE = Arrays.<Class<?>>asList(Audioplayer_1611630333_dca79707bb.class,
            Audioplayer_1611630096_06519b1220.class, Audioplayer_1611630284_5a7300c912.class);
    /** Screens whose track info shows a file's title and description but none of its tags. */
    private static final List<Class<?>> NO_TAGS = Arrays.<Class<?>>asList(Audioplayer_1611630680_d28274fbc1.class,
            Audioplayer_1611630736_d81ce3dfc3.class, Audioplayer_1611630800_c97854d1a3.class);
    /** Screens that blink the time while a track plays (or stops), and not while it is paused. */
    private static final List<Class<?>> BLINK_UNLESS_PAUSED = Arrays.<Class<?>>asList(
            Audioplayer_1611630680_d28274fbc1.class);

    /** How long the bundled and served tracks are, in ms (a second of the live stream). */
    private static final Map<String, Integer> LENGTHS = new HashMap<>();
    static {
        for (String tone : new String[] {"tone_low.wav", "tone_mid.wav", "tone_high.wav", "episode1.wav",
                "episode2.wav", "stream"}) {
            // Every tone, episode and the stream last 1000 ms and song.wav 2000 ms, so
            // length(index) gives each row its own duration.
            LENGTHS.put(tone, 1000);
        }
        LENGTHS.put("song.wav", 2000);
    }

    /**
     * The app's package prefix, used to build the playlist manager's action names.
     */
    private static final String P = "com.mivorio.dev841869.app995612.";
    /**
     * Served tracks are registered with the media player under this prefix plus their file name.
     */
    private static final String SERVED = "http://localhost:8080/";

    @Rule
    public StandInRule standIn = new StandInRule();

    private final Class<? extends Activity> type;
    private final boolean expandable;
    private final int fileRow;
    private final int streamRow;
    private final String[] rows;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every open(), and on the rotation in one test; tearDown destroys whichever is
     * current.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /** The services that the screen binds, by class name. */
    private final Map<String, Service> bound = new HashMap<>();
    /**
     * Kept so tearDown can unbind each connection that bind() made.
     */
    private final List<ServiceConnection> connections = new ArrayList<>();
    /** The IntentServices that the screen started, by class name. */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /** The actions of the intents the services were handed. */
    private final List<String> started = new ArrayList<>();
    /**
     * Shared by every delivery, so each onStartCommand gets a new, rising start id.
     */
    private int startId;

    public ScreensTest(String name, Class<? extends Activity> type, boolean expandable, int fileRow, int streamRow,
            String[] rows) {
        this.type = type;
        this.expandable = expandable;
        this.fileRow = fileRow;
        this.streamRow = streamRow;
        this.rows = rows;
    }

    @BeforeClass
    public static void bindRealServices() {
        // Robolectric reads this property to create and connect real services on bindService; it
        // is cleared after the class so other test classes bind as before.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void bindServicesAsBefore() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Before
    public void setUp() throws IOException {
        // Saving sounds and other jobs need mounted storage; one test unmounts it and mounts it
        // again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A descriptor's source is named by the first kilobyte of what it holds.
        DataSource.setFileDescriptorTransform(TrackInfoTest::head);
        for (Map.Entry<String, Integer> file : LENGTHS.entrySet()) {
            // A MediaInfo of the track's length and no preparation delay, so prepare completes at
            // once.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(file.getValue(), 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVED + file.getKey()), info);
            if (file.getKey().startsWith("tone")) {
                // Bundled tones reach the player through file descriptors, so they are also
                // registered under the head of their local file, which is what the descriptor
                // transform above yields.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(head(local(file.getKey()))), info);
            }
        }
        // Both bound before any screen opens, so player() and cache() work from the first step;
        // idle delivers onServiceConnected.
        bind(AudioService.class);
        bind(AudioCacheService.class);
        idle();
    }

    @After
    public void tearDown() {
        // The check keeps a screen already destroyed by a test from being destroyed twice.
        if (screen != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (ServiceConnection connection : connections) {
            app.unbindService(connection);
        }
        for (ServiceController<? extends Service> worker : workers.values()) {
            worker.destroy();
        }
        // Runs the unbind and destroy callbacks before the static cache is cleared and the next
        // test starts.
        idle();
        // Static, so a later test starts as a new process would.
        AudioCacheService.registerCache(AudioService.CACHE_FILENAME, null);
    }

    // The jobs

    @Test
    public void opensAndShowsItsPlaylistWhichRefreshes() throws Exception {
        open();
        assertEquals(Arrays.asList(rows), shownRows());

        MenuItem refresh = toolbar().getMenu().findItem(R.id.refresh);
        // Only screens whose playlist a manager expands offer refresh.
        assertEquals(expandable, refresh != null);
        if (expandable) {
            toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
            // While a refresh runs, the item carries an action view; runUntil waits for it to be
            // taken away.
            assertNotNull(MenuItemCompat.getActionView(refresh));
            runUntil(() -> MenuItemCompat.getActionView(refresh) == null);
            assertEquals(Arrays.asList(rows), shownRows());
        }
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleAndTimes() throws Exception {
        open();
        tap(0);

        assertEquals(rows[0], text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(TimeFormatter.format(length(0)), text(R.id.time_total));
        assertTrue(player().isPlaying());
        assertShows(R.id.pause, R.id.play);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayGoesOn() throws Exception {
        open();
        tap(0);

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertShows(R.id.play, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        boolean blinksWhilePaused = !BLINK_UNLESS_PAUSED.contains(type);
        // A blinking screen hides the time after one interval and shows it after the next; screens
        // in BLINK_UNLESS_PAUSED keep it visible while paused.
        idleFor(BlinkController.INTERVAL_MS);
        assertEquals(blinksWhilePaused ? View.INVISIBLE : View.VISIBLE, time.getVisibility());
        idleFor(BlinkController.INTERVAL_MS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(player().isPlaying());
        assertShows(R.id.pause, R.id.play);
        // After play the two kinds swap: the screens that blinked while paused stop with the time
        // shown, and the others start blinking, hidden after one interval.
        idleFor(BlinkController.INTERVAL_MS);
        assertEquals(blinksWhilePaused ? View.VISIBLE : View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() throws Exception {
        open();
        tap(0);

        click(R.id.next);
        assertEquals(rows[1], text(R.id.track_title));
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(rows[0], text(R.id.track_title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        tap(0);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(length(0), seekBar.getMax());
        // For a 1000 ms track the middle is 500; if 16 ms pass, positions from 500 to 516 are
        // accepted.
        int middle = length(0) / 2;
        long before = SystemClock.uptimeMillis();
        // fromUser is true, so this acts as a drag by the user rather than a progress update from
        // the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, middle, true);
        settle();
        // A frame drawn since moves the clock on, and the track plays on from where it was put.
        int played = (int) (SystemClock.uptimeMillis() - before);
        for (int position : new int[] {player().getCurrentPosition(), seekBar.getProgress()}) {
            assertTrue(position + " after " + played + " ms", position >= middle && position <= middle + played);
        }
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossARestart() throws Exception {
        open();
        // Both choices must outlive the screen: restart destroys it and opens a new one.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);

        restart();
        assertTrue(toolbar().getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar().getMenu().findItem(R.id.repeat_mode_all).isChecked());
        // The modes reach the player only once a track is tapped on the new screen.
        tap(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void stopAndGoToTheCurrentTrack() throws Exception {
        open();
        tap(0);

        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Stop puts the time back to 0:00 and shows play instead of pause.
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertShows(R.id.play, R.id.pause);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        open();
        // Gives the first row's local file these tags, so the track info can read them.
        TrackInfoTest.tell(local(source(0)).getPath(), "Tagged", "Tone Maker", "Tones", "2021");

        choose(0, R.string.audio_context_menu_track_info);
        // The dialog shows before the tags are read; artist_text appears only once its content is
        // in place.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // TAG_TITLE screens title the info by the tag, the others by the row's title; NO_TAGS
        // screens leave artist and album empty.
        assertEquals(TAG_TITLE.contains(type) ? "Tagged" : rows[0],
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(NO_TAGS.contains(type) ? "" : "Tone Maker",
                ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(NO_TAGS.contains(type) ? "" : "Tones",
                ((TextView) info.findViewById(R.id.album_text)).getText().toString());
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationShowsAfterIt() throws Exception {
        open();
        TrackInfoTest.tell(local(source(0)).getPath(), "Tagged", "Tone Maker", "Tones", "2021");
        // The tags are not read before the rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(0, R.string.audio_context_menu_track_info);
        // The id of that managed dialog, shown again below as the system would after the rotation.
        int progress = shadowOf(screen).getLastShownDialogId();

        controller.recreate();
        screen = controller.get();
        // The real executor is restored before the dialog comes back, so the new screen can read
        // the tags.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // As the system restores the managed dialog that was up.
        screen.showDialog(progress);
        runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(TAG_TITLE.contains(type) ? "Tagged" : rows[0],
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void soundsAreSetAfterThePermissionRequests() throws Exception {
        // A media store provider under MediaStore's authority receives the sounds the screen
        // saves.
        Robolectric.setupContentProvider(PlaybackTest.FakeMediaStore.class, MediaStore.AUTHORITY);
        // MODE_ERRORED denies writing settings, so the first ringtone choice asks for that
        // permission first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();

        choose(0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Agreeing sends the user to the system's write-settings screen, started for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The user allows it on the system's screen.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The ringtone is set on the services' threads, so the test waits for the default uri.
        runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions granted, the other two sounds are set without asking again.
        choose(0, R.string.audio_context_menu_notification_sound);
        choose(0, R.string.audio_context_menu_alarm_sound);
        runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        // The alarm is a copy in the public Alarms folder, named by the last part of the track's
        // uri, with the same bytes as the bundled file.
        File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                Uri.parse(source(0)).getLastPathSegment());
        assertSameBytes(local(source(0)), sound);
    }

    @Test
    public void shareSendsTheTrack() throws Exception {
        open();

        choose(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text begins with listening_to filled with the row's title; anything after it is not
        // checked.
        assertTrue(text, text.startsWith(app.getString(R.string.listening_to, rows[0])));

        // The share button of the toolbar tells of the track playing.
        tap(1);
        menu(R.id.share);
        text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(app.getString(R.string.listening_to, rows[1])));
    }

    @Test
    public void downloadKeepsTheFileAndDeleteRemovesIt() throws Exception {
        open();
        // A screen with no remote file only checks that no row is downloadable; the same holds in
        // the tests below.
        if (fileRow < 0) {
            assertNoRow(item -> item.isDownloadable());
            return;
        }

        choose(fileRow, R.string.audio_context_menu_download);
        // Once the file is kept, the row's context menu offers delete instead of download.
        runUntil(() -> contextMenu(fileRow).contains(app.getString(R.string.audio_context_menu_delete_download)));
        File cached = new File(cache().getFilePath(source(fileRow)));
        assertSameBytes(local(source(fileRow)), cached);
        // The row also shows the system's download-done icon.
        assertEquals(android.R.drawable.stat_sys_download_done, statusIcon(fileRow));

        choose(fileRow, R.string.audio_context_menu_delete_download);
        runUntil(() -> contextMenu(fileRow).contains(app.getString(R.string.audio_context_menu_download)));
        assertFalse(cached.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        open();
        if (fileRow < 0) {
            assertNoRow(item -> item.isDownloadable());
            return;
        }
        // makeFilePath gives the cached file's path before it exists, so its media info can be
        // registered for the player to prepare once the download lands.
        String path = cache().makeFilePath(source(fileRow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(length(fileRow), 0));

        choose(fileRow, R.string.audio_context_menu_download_and_play);
        runUntil(() -> player().isPlaying());
        assertEquals(rows[fileRow], text(R.id.track_title));
        // The player plays the cached file, not the remote source.
        assertFalse(player().isStreaming());
        assertTrue(new File(path).exists());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        open();
        if (fileRow < 0) {
            assertNoRow(item -> item.isDownloadable());
            return;
        }
        // A server that takes the request and never answers keeps the download running.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Every request of the app now goes through this port; closing the socket at the end
            // of the try block does not undo it.
            route(silent.getLocalPort());
            choose(fileRow, R.string.audio_context_menu_download);
            runUntil(() -> cache().getStatus(source(fileRow)) == CacheItem.CacheState.DOWNLOADING);
            // A running download shows the row's progress view.
            assertEquals(View.VISIBLE, row(fileRow).findViewById(R.id.progress).getVisibility());

            choose(fileRow, R.string.audio_context_menu_cancel_download);
            runUntil(() -> cache().getStatus(source(fileRow)) == CacheItem.CacheState.CANCELLED);
            assertTrue(contextMenu(fileRow).contains(app.getString(R.string.audio_context_menu_download)));
        }
    }

    @Test
    public void playFromStartRewindsTheTrack() throws Exception {
        open();
        if (fileRow < 0) {
            assertNoRow(item -> item.isDownloadable());
            return;
        }
        tap(fileRow);
        // Half of a 1000 ms track is 500 ms; after the restart the position must be below that.
        player().seekTo(length(fileRow) / 2);
        settle();

        choose(fileRow, R.string.audio_context_menu_restart);
        assertTrue(player().getCurrentPosition() < length(fileRow) / 2);
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(player().isPlaying());
    }

    @Test
    public void aSoundThatCannotBeSetSaysWhy() throws Exception {
        // Granted up front, so only the storage state and the track's kind decide the outcome
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        String alarm = app.getString(R.string.alarm_sound);

        // Unmounted storage makes the alarm refused with a toast naming the alarm sound; storage
        // is mounted again straight after.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, alarm),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without a phone the ringtone is not offered, or if it is, choosing it says why.
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE stands for a device without a phone.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        if (contextMenu(0).contains(app.getString(R.string.audio_context_menu_ringtone))) {
            choose(0, R.string.audio_context_menu_ringtone);
            assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        }

        if (streamRow < 0) {
            assertNoRow(item -> item.type.isLiveStream());
        } else {
            choose(streamRow, R.string.audio_context_menu_alarm_sound);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, alarm), ShadowToast.getTextOfLatestToast());
        }
        // No SetRingtoneService was ever started: every refusal here is made by the screen.
        assertFalse(workers.containsKey(SetRingtoneService.class.getName()));
    }

    // The rules

    @Test
    public void broadcastsAboutAnotherPlaylistAreIgnored() throws Exception {
        open();
        tap(0);

        // Another screen plays its own playlist, and pauses it.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("other/playlist_1", "Other");
        player().setPlaylist(other.expand(new String[] {"tone_low.wav"}, new String[] {"Other Tone"}, new String[] {""},
                new String[] {"asset"}).build());
        // Delivered straight to the player, as another screen's play and pause would reach it.
        deliver(new Intent(player().getPlayAction(), null, app, AudioService.class));
        settle();
        deliver(new Intent(player().getPauseAction(), null, app, AudioService.class));
        settle();
        // The player is paused, yet the screen still shows its own track and the pause button.
        assertTrue(player().isPaused());

        assertEquals(rows[0], text(R.id.track_title));
        assertShows(R.id.pause, R.id.play);
        idleFor(BlinkController.INTERVAL_MS);
        // A screen that blinks while playing goes on blinking: the other playlist's pause is not its own.
        assertEquals(BLINK_UNLESS_PAUSED.contains(type) ? View.INVISIBLE : View.VISIBLE,
                screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void aCachedFileThatIsGoneIsOfferedForDownloadAgain() throws Exception {
        open();
        if (fileRow < 0) {
            assertNoRow(item -> item.isDownloadable());
            return;
        }
        choose(fileRow, R.string.audio_context_menu_download);
        // Waits for the done icon, which shows the file is kept.
        runUntil(() -> statusIcon(fileRow) == android.R.drawable.stat_sys_download_done);

        // The file goes behind the app's back; the next change of the player's state notices.
        assertTrue(new File(cache().getFilePath(source(fileRow))).delete());
        // Taps another row (row 1 when the file is row 0) to change the player's state.
        tap(fileRow == 0 ? 1 : 0);
        // Icon 0 means none: the row has lost its done icon.
        runUntil(() -> statusIcon(fileRow) == 0);
        assertTrue(contextMenu(fileRow).contains(app.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void aScreenOpenedWhileItsTrackPlaysShowsIt() throws Exception {
        open();
        tap(0);

        // The player keeps playing across the restart, so the new screen shows its track, playing,
        // from the start.
        restart();
        assertEquals(rows[0], text(R.id.track_title));
        assertShows(R.id.pause, R.id.play);
        assertTrue(player().isPlaying());
    }

    @Test
    public void theManagerLoadsTheSavedPlaylistOnTheNextStart() throws Exception {
        open();
        // Expandable screens start by loading and expanding their playlist; others never reach a
        // manager. The list is cleared to count only what the restart brings.
        assertEquals(expandable ? Arrays.asList("LOAD", "EXPAND") : Collections.emptyList(), managerActions());
        started.clear();

        restart();
        // The screen saves the loaded list back once the manager broadcasts it.
        runUntil(() -> managerActions().size() == (expandable ? 3 : 0));
        // After the restart the list is saved, loaded and saved again, and the rows are unchanged.
        assertEquals(expandable ? Arrays.asList("SAVE", "LOAD", "SAVE") : Collections.emptyList(), managerActions());
        assertEquals(Arrays.asList(rows), shownRows());
    }

    /** The actions that the screen's playlist manager was handed. */
    private List<String> managerActions() {
        // For example, an action ending in ".PlaylistManager.action.LOAD" becomes "LOAD"; actions
        // of other services, and null actions, are passed over.
        String manager = P + type.getSimpleName() + ".PlaylistManager.action.";
        List<String> actions = new ArrayList<>();
        for (String action : started) {
            if (action != null && action.startsWith(manager)) {
                actions.add(action.substring(manager.length()));
            }
        }
        return actions;
    }

    // Driving the screen

    /** Opens the screen from its launcher entry and waits until it shows its playlist. */
    private void open() throws Exception {
        // setup() runs create, start, resume and makes the screen visible.
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        // The playlist is filled and the toolbar's menu inflated asynchronously, so the test waits
        // for both: every row and the stop item.
        runUntil(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows.length
                && toolbar().getMenu().findItem(R.id.stop) != null);
    }

    /** Leaves the screen and opens it again. */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        // Hands on the starts that the leaving screen sent before a new one opens.
        settle();
        open();
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private Toolbar toolbar() {
        return (Toolbar) screen.findViewById(R.id.toolbar);
    }

    private View row(int index) {
        RecyclerView recycler = recycler();
        // Measuring and laying out at 1000 by 2000 px makes view holders for the rows; a row
        // outside that height has none, and findViewHolderForAdapterPosition returning null would
        // then throw.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 2000);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private List<String> shownRows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void tap(int index) throws Exception {
        row(index).performClick();
        settle();
        // Every caller therefore goes on with a track that plays.
        assertTrue(player().isPlaying());
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Picks an item of the options menu (or of one of its submenus). */
    private void menu(int id) throws Exception {
        toolbar().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Long-presses a row: the titles of its context menu, which is then closed. */
    private List<String> contextMenu(int index) {
        ListView items = openContextMenu(index);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        // Closes the context menu, so the next long-press opens a fresh one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return titles;
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void choose(int index, int title) throws Exception {
        ListView items = openContextMenu(index);
        int position = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their shown title; should two match, the last is picked.
            if (items.getAdapter().getItem(i).toString().equals(app.getString(title))) {
                position = i;
            }
        }
        assertTrue(app.getString(title) + " not offered", position >= 0);
        shadowOf(items).performItemClick(position);
        settle();
    }

    private ListView openContextMenu(int index) {
        // Reset so getLatestAlertDialog returns this long-press's menu and not an earlier dialog.
        ShadowAlertDialog.reset();
        assertTrue(row(index).performLongClick());
        idle();
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    /** The resource of the icon shown on a row, 0 for none. */
    private int statusIcon(int index) {
        Drawable icon = ((ImageView) row(index).findViewById(R.id.status)).getDrawable();
        // getCreatedFromResId tells which resource the drawable came from.
        return icon != null ? shadowOf(icon).getCreatedFromResId() : 0;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The first view is shown and the second is not. */
    private void assertShows(int shown, int hidden) {
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        // GONE, not INVISIBLE: the hidden button takes no room.
        assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
    }

    /**
     * A test on a playlist item, written by the tests as a lambda.
     */
    private interface Kind {
        boolean of(AudioItem item);
    }

    /** No row of the screen's playlist holds a track of that kind. */
    private void assertNoRow(Kind kind) {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Fails with the row's title as its message.
            assertFalse(rows[i], kind.of(adapter.getItem(i)));
        }
    }

    // The services and the system's part

    private AudioService player() {
        // Null until AudioService's connection has been delivered.
        return (AudioService) bound.get(AudioService.class.getName());
    }

    private AudioCacheMap cache() {
        // The cache is held statically under CACHE_FILENAME; tearDown drops it.
        return AudioCacheService.getCache(AudioService.CACHE_FILENAME);
    }

    /** The uri of the track on a row. */
    private String source(int index) {
        return ((PlaylistAdapter) recycler().getAdapter()).getItem(index).uri;
    }

    /** How long the track on a row is, in ms. */
    private int length(int index) {
        // Looked up by file name, as LENGTHS is keyed; a track not in LENGTHS would unbox null and
        // throw.
        return LENGTHS.get(Uri.parse(source(index)).getLastPathSegment());
    }

    /**
     * Binds a service that the screens bind, as the test's way to reach it; the binding keeps it
     * running between screens, as its start would.
     */
    private void bind(Class<? extends Service> service) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Stores the service object held by the binder's serviceReference, so the tests
                // call it directly.
                bound.put(name.getClassName(), ((ServiceBinder<?>) binder).serviceReference.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        connections.add(connection);
        // BIND_AUTO_CREATE creates the service if it is not running.
        app.bindService(new Intent(app, service), connection, Context.BIND_AUTO_CREATE);
    }

    /** Hands the services started to them, and runs the main looper. */
    private void settle() throws Exception {
        Intent intent;
        // Loops until Robolectric reports no more started services, so starts made while
        // delivering are handed on too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
        // Then runs the main looper, where the services' replies and broadcasts land.
        idle();
    }

    /** Plays the system's part until the condition holds: the services run on their threads. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        // A 15 s wall-clock limit: the services' threads run in real time, not on the looper's
        // clock.
        long end = System.currentTimeMillis() + 15000;
        settle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short sleep gives the services' threads time to work between rounds.
            Thread.sleep(5);
            settle();
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        // A bound service is already running, so its intent goes straight to onStartCommand.
        if (bound.containsKey(name)) {
            // Robolectric lists the intents of bindService among the starts: they have no action.
            if (intent.getAction() != null) {
                started.add(intent.getAction());
                bound.get(name).onStartCommand(intent, 0, ++startId);
            }
            return;
        }
        // Any other service is built and created once, then handed every intent meant for it; its
        // action is recorded, even null, which managerActions passes over.
        started.add(intent.getAction());
        if (!workers.containsKey(name)) {
            workers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
        }
        workers.get(name).withIntent(intent).startCommand(0, ++startId);
    }

    /** Routes the app's requests to the server at that port instead of the stand-in. */
    private static void route(int port) {
        // Every URI is sent through an HTTP proxy at localhost on that port; a failed connection
        // is ignored.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static void idle() {
        // Runs only the tasks already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the clock on by ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether the system lets the app write its settings. */
    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings op for this app's uid and package, which is what the screen
        // checks before writing settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void assertSameBytes(File expected, File actual) throws IOException {
        assertTrue(actual.getPath(),
                Arrays.equals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath())));
    }

    /** A bundled or served file, by the last part of its uri. */
    private static File local(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        File asset = new File("src/main/assets", name);
        return asset.exists() ? asset : new File("stubs/www", name);
    }

    private static String head(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads from the file's descriptor at offset 0, closing the stream once read.
            return TrackInfoTest.head(in.getFD(), 0);
        }
    }
}
