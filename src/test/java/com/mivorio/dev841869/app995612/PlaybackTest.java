/*
 * Drives AudioService the way screens do: a ServiceController creates it, onBind hands back the
 * instance, and every command goes through startCommand with a rising start id, followed by a
 * main-looper idle. The service's local broadcasts are flattened into strings in the events list,
 * and events() drains that list so each assertion sees only what happened since the last drain.
 * The MediaPlayer shadow records every data source and reports one second of sound, so
 * finishTrack's one-second idle runs a track to its end. Tests share two pieces of static state:
 * the audio cache registered under CACHE_FILENAME, cleared after each test, and FakeMediaStore's
 * row map.
 */
package com.mivorio.dev841869.app995612;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback, the track list and ringtones, driven as the screens drive them: the audio service
 * bound with the START intent and started with the actions that playTrackAt and the buttons send.
 * The test tells the MediaPlayer shadow that every source holds one second of sound.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix of every action and extra the service and the ringtone service use: the package name
     * followed by a dot.
     */
    private static final String P = "com.mivorio.dev841869.app995612.";
    /**
     * Remote uri used both as a track and as the cache key. cache(SONG) and the playlist entry
     * must use the same string for a cached lookup to match.
     */
    private static final String SONG = "http://localhost:8080/song.wav";

    @Rule
    public StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so later commands reach the same service instance that onBind returned.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Incremented before each startCommand, so every command carries a new id, starting at 1.
     */
    private int startId;
    /** Data sources handed to the players, in order. */
    private final List<DataSource> sources = new ArrayList<>();
    /** The service's broadcasts: action suffix and extra. */
    private final List<String> events = new ArrayList<>();

    /**
     * Records each broadcast as its action suffix, plus the first extra present in this order:
     * state, now-playing text, error message, seek position. For example, POSITION_CHANGED
     * carrying SEEK_POSITION 400 becomes "POSITION_CHANGED 400", and TRACK_CHANGED with no extras
     * becomes just "TRACK_CHANGED".
     */
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring((P + "broadcast.").length());
            Object extra = intent.getStringExtra(P + "extra.STATE");
            extra = extra != null ? extra : intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            extra = extra != null ? extra : intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            // The seek position is read untyped through getExtras, because it is not a string
            // extra. The null check on getExtras covers broadcasts sent with no extras at all.
            extra = extra != null ? extra : intent.getExtras() != null ? intent.getExtras().get(P + "extra.SEEK_POSITION") : null;
            events.add(extra != null ? action + " " + extra : action);
        }
    };

    @Before
    public void bindAsAScreen() {
        // Runs once per data source the service sets. It returns a 1000 ms duration with no
        // preparation delay, so playback reaches Playing within one idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // A filter without the default category rejects any intent that carries a category, so
        // this lets through broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(screen, filter);

        // Bound with the START intent and player type 0, as a screen binds. create runs onCreate
        // only.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        IBinder binder = controller.get().onBind(start);
        // The binder keeps a reference to its service; following it gives the live instance that
        // the test calls directly.
        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
    }

    @After
    public void dropTheCache() {
        // The cache is held statically, so a map registered by cache() would otherwise leak into
        // the next test.
        AudioCacheService.registerCache(AudioService.CACHE_FILENAME, null);
    }

    @Test
    public void screenPlaysPausesSeeksResumesSkipsAndStopsItsAssetTracks() {
        Playlist playlist = screenPlaylist("Audioplayer_1611630284_5a7300c912");

        // Playing index 1 is expected to broadcast, in order: track change, preparing, the title
        // of track 1 ("Middle Tone"), then playing.
        playTrackAt(playlist, 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Middle Tone",
                "STATE_CHANGED Playing"), events());
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(1).isSameItem(service.getCurrentItem()));

        // Pause first, then seek while paused. The drain then holds exactly the pause state and
        // the 400 ms position.
        send(service.getPauseAction());
        service.seekTo(400);
        idle();
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 400"), events());
        // The play button asks for the playlist's current track: the paused one resumes.
        playTrackAt(playlist, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events());
        assertEquals(400, service.getCurrentPosition());

        send(service.getNextAction());
        // After TRACK_CHANGED and Preparing, the third broadcast of the skip is the new title,
        // track 2 ("High Tone").
        assertEquals("NOW_PLAYING_TEXT_CHANGED High Tone", events().get(2));
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Middle Tone", service.getNowPlayingText());

        // Drains the skip events, so the stop assertion sees only its own broadcast.
        events();
        send(service.getStopAction());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
        assertFalse(service.hasTrack());
        // Once stopped with no track, position and duration are both reported as -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void finishedDownloadPlaysOnceItsPlaylistIsLoaded() throws Exception {
        String screen = "Audioplayer_1611630096_06519b1220";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen + "/playlist_4", null);
        // Two tracks: a bundled asset, and SONG typed "file". The id matches the one this screen's
        // manager saves under.
        Playlist saved = expander.expand(new String[] {"tone_low.wav", SONG}, new String[] {"Low Tone", "Song"},
                new String[] {"", ""}, new String[] {"asset", "file"}).build();
        // Saved under the name the screen's manager loads, so the LOAD job below finds this exact
        // playlist.
        new Playlist.PlaylistLoader(saved).save(app, screen + "_playlist.json");
        // Caches SONG, so track 1 should play from the local copy rather than the network.
        File song = cache(SONG);

        // Menu group 11's PLAY intent, sent by the cache service once the file is in.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        // The pending intent wraps the manager's LOAD intent. The service is expected to start it
        // because it does not yet have a playlist with this id.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(),
                Audioplayer_1611630096_06519b1220_PlaylistManager.createLoadIntent(app, screen + "_playlist.json"), 0));
        // With no matching playlist loaded, the service stays stopped and sends nothing. Its only
        // visible effect is the started load service checked next.
        command(play);
        assertTrue(service.isStopped() && events().isEmpty());

        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(P + screen + ".PlaylistManager.action.LOAD", load.getAction());
        // create only runs onCreate, so the load job is run directly by calling onHandleIntent on
        // the started intent.
        Robolectric.buildIntentService(Audioplayer_1611630096_06519b1220_PlaylistManager.class, load).create().get()
                .onHandleIntent(load);
        // Runs the main-looper work the load posted. After that the service is expected to be
        // playing index 1 of the saved playlist.
        idle();
        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The last source handed to a player is the cached file's path, not SONG.
        assertEquals(DataSource.toDataSource(song.getPath()), sources.get(sources.size() - 1));
    }

    @Test
    public void ringtoneRequestMakesTheTrackTheDefaultRingtone() throws Exception {
        Map<Long, ContentValues> rows = FakeMediaStore.rows;
        // Registers the fake under the "media" authority. Robolectric calls its onCreate, which
        // clears rows left by earlier tests.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        Playlist playlist = screenPlaylist("Audioplayer_1611630284_5a7300c912");

        List<String> answers = ringtone(playlist.getItem(2), playlist.folder);

        assertEquals(Arrays.asList("RINGTONE_SET"), answers);
        // The default ringtone uri ends in the id that FakeMediaStore.insert returned, so parsing
        // it gives the key of the inserted row.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        ContentValues row = rows.get(ContentUris.parseId(ringtone));
        assertEquals("High Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Ringtones", file.getParentFile().getName());
        // The copied file must match the bundled asset byte for byte. The buffer is sized to the
        // file, and a single read must fill it completely.
        try (InputStream asset = app.getAssets().open("tone_high.wav")) {
            byte[] bytes = new byte[(int) file.length()];
            assertEquals(bytes.length, asset.read(bytes));
            assertArrayEquals(Files.readAllBytes(file.toPath()), bytes);
        }
    }

    @Test
    public void ringtoneOfATrackTheServerLacksReportsError() {
        Playlist playlist = new Playlist.PlaylistExpander("ringtones", null).expand(
                new String[] {"http://localhost:8080/missing.wav"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"file"}).build();

        assertEquals(Arrays.asList("ERROR"), ringtone(playlist.getItem(0), playlist.folder));
    }

    @Test
    public void adapterRowsAndMenusFollowTheCurrentTrackAndTheCache() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = screenPlaylist("Audioplayer_1611630736_d81ce3dfc3");
        // Index 1 is current, so row 1 should be bold and row 0 should not.
        playlist.setCurrentIndex(1);
        List<Integer> taps = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The click listener collects tapped positions in taps. The menu callback adds one group-6
        // item whose id is the row's position.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, taps::add,
                (menu, position) -> menu.add(6, position, Menu.NONE, "Track info"), playlist,
                R.layout.audio_list_row_audioplayer_1611630736_d81ce3dfc3);
        list.setAdapter(adapter);
        activity.setContentView(list);
        idle();

        TextView song = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        TextView current = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title);
        assertEquals("Song", song.getText().toString());
        assertTrue(bold(current) && !bold(song));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Arrays.asList(2), taps);

        // Each entry is "group:id". Row 0 (the uncached remote song) gets groups 11 and 12 besides
        // 6. Row 1 (an asset) gets only the group-6 item.
        assertEquals("6:0 11:0 12:0", menu(list, 0));
        assertEquals("6:1", menu(list, 1));
        cache(SONG);
        // The cache change is not broadcast here, so the adapter is rebound by hand before the
        // menus are read again.
        adapter.notifyDataSetChanged();
        idle();
        assertEquals("6:0 14:0 19:0", menu(list, 0));
        // No rebind follows this status change, yet the menu changes. The menu therefore reads
        // cache state when it is created, not when the row is bound.
        AudioCacheService.getCache(AudioService.CACHE_FILENAME).setStatus(SONG, CacheItem.CacheState.DOWNLOADING);
        assertEquals("6:0 13:0", menu(list, 0));
    }

    @Test
    public void completionMovesOnStopsOrWrapsByRepeatMode() {
        Playlist playlist = screenPlaylist("Audioplayer_1611630800_c97854d1a3");

        playTrackAt(playlist, 1);
        // Idling 1000 ms matches the shadow's duration, so track 1 ends and playback moves to
        // index 2.
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());
        // Index 2 is the last of three tracks. With no repeat, completion stops there and keeps
        // the index.
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playTrackAt(playlist, 2);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, finishing index 2 wraps to 0, whose title is "High Tone".
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("High Tone", service.getNowPlayingText());
    }

    @Test
    public void remoteTrackStreamsUnlessTheCacheHoldsIt() throws Exception {
        Playlist playlist = screenPlaylist("Audioplayer_1611630736_d81ce3dfc3");

        playTrackAt(playlist, 0);
        assertTrue(service.isPlaying() && service.isStreaming());
        // Uncached, the remote track's source is the uri itself and the service reports that it is
        // streaming.
        assertEquals(DataSource.toDataSource(SONG), sources.get(sources.size() - 1));

        // Stopped first, so the next play starts a new source that can pick up the cached file.
        send(service.getStopAction());
        File song = cache(SONG);
        playTrackAt(playlist, 0);
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(DataSource.toDataSource(song.getPath()), sources.get(sources.size() - 1));
    }

    @Test
    public void unreadableSourcesReportErrorAndStop() {
        // A bundled-asset entry with no matching asset, so the player cannot open it.
        Playlist missing = new Playlist.PlaylistExpander("missing", null).expand(new String[] {"missing.wav"},
                new String[] {"Lost Tone"}, new String[] {""}, new String[] {"asset"}).build();
        playTrackAt(missing, 0);
        // Failure is reported as a stop followed by an error naming the track's title.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Lost Tone"), events());
        assertFalse(service.hasTrack());

        // The stream breaks off a moment after it starts.
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // An error scheduled 100 ms into a ten-second source.
        breaking.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/stream"), breaking);
        playTrackAt(screenPlaylist("Audioplayer_1611630333_dca79707bb"), 1);
        // Drains the start-up events, so only the failure's broadcasts remain.
        events();
        // Advances the clock 200 ms, past the 100 ms error offset.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Tone Radio"), events());
        assertTrue(service.isStopped());
    }

    @Test
    public void seekWithoutATrackDoesNothing() {
        // Seeking before any track has been set.
        service.seekTo(300);
        playTrackAt(screenPlaylist("Audioplayer_1611630284_5a7300c912"), 0);
        send(service.getStopAction());
        events();
        // Seeking again after a stop. Neither seek may broadcast a position, and the position
        // stays -1.
        service.seekTo(300);
        idle();
        assertTrue(events().isEmpty());
        assertEquals(-1, service.getCurrentPosition());
    }

    /** A screen's playlist as the screen builds it from its arrays. */
    private Playlist screenPlaylist(String screen) {
        // Built from four string arrays named after the screen, with the same id, source and owner
        // fields the screen sets.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = screen + "/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = P + screen;
        return expander.fromResources(app, array(screen, "files"), array(screen, "titles"),
                array(screen, "descriptions"), array(screen, "types")).build();
    }

    private int array(String screen, String part) {
        // getIdentifier returns 0 when the screen has no such array.
        return app.getResources().getIdentifier(screen + "_track_" + part, "array", app.getPackageName());
    }

    /** As a screen's playTrackAt: hands the playlist over, clears the resume position, sends PLAY. */
    private void playTrackAt(Playlist playlist, int index) {
        // The order matters: the playlist, error code and auto-resume are set before PLAY, so the
        // command finds them already in place.
        service.setPlaylist(playlist);
        service.errorCode = 0;
        service.setAutoResume(false);
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        command(intent);
    }

    private void send(String action) {
        command(new Intent(action, null, app, service.getClass()));
    }

    private void command(Intent intent) {
        // Flags 0 and a new start id. The idle afterwards runs whatever the command posted.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void finishTrack() {
        // Exactly one shadow duration, enough for the current track to complete.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    private static void idle() {
        // Runs the main-looper tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> events() {
        // Copies and then clears, so each call returns only the events recorded since the previous
        // call.
        List<String> result = new ArrayList<>(events);
        events.clear();
        return result;
    }

    /** Puts a downloaded copy of uri in the registered audio cache, as the cache service leaves it. */
    private File cache(String uri) throws Exception {
        // Every call writes the same three-byte file, so a later call overwrites the earlier copy.
        File file = new File(app.getFilesDir(), "song.wav");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(uri, file.getPath());
        map.setFlag(uri, true);
        map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // Replaces any map registered under the service's cache name. dropTheCache unregisters it
        // after each test.
        AudioCacheService.registerCache(AudioService.CACHE_FILENAME, map);
        return file;
    }

    private static boolean bold(TextView text) {
        // A view with no typeface counts as not bold.
        return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** The groups and ids of a row's context menu, as "group:id". */
    private static String menu(RecyclerView list, int position) {
        com.android.internal.view.menu.ContextMenuBuilder menu =
                new com.android.internal.view.menu.ContextMenuBuilder(list.getContext());
        // createContextMenu has the row's listeners fill the menu, in the same order the
        // assertions list them.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            groups.append(i > 0 ? " " : "").append(menu.getItem(i).getGroupId()).append(':').append(menu.getItem(i).getItemId());
        }
        return groups.toString();
    }

    /** Sends a screen's ringtone request and returns the service's answers. */
    private List<String> ringtone(AudioItem item, String folder) {
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring((P + "SetRingtoneService.").length()));
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // create only runs onCreate, so the request is handled by calling onHandleIntent directly.
        // The idle then delivers the answers.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
        return answers;
    }

    /** The media store's audio table, as far as the ringtone settings use it. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static, so the test reads rows through the class. onCreate clears it each time the
         * provider is set up.
         */
        static final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and follow the row count. Rows are never removed, so each insert gets
            // a new id.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the mime type stored in the row whose id ends the uri.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
