package com.mivorio.dev841869.app995612;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers' jobs, driven with the intents that the screens send, and the playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String APP = "com.mivorio.dev841869.app995612.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * The screen whose arrays every manager expands, and whose saved file every test uses.
     */
    private static final String SCREEN = "Audioplayer_1611630096_06519b1220";
    private static final String FILE = SCREEN + "_playlist.json";
    /**
     * Screens whose track arrays are checked for being expandable.
     */
    private static final String[] SCREENS = {
        "Audioplayer_1611630096_06519b1220", "Audioplayer_1611630284_5a7300c912", "Audioplayer_1611630333_dca79707bb",
        "Audioplayer_1611630612_e517fa38aa", "Audioplayer_1611630680_d28274fbc1", "Audioplayer_1611630736_d81ce3dfc3",
        "Audioplayer_1611630800_c97854d1a3"
    };
    /**
     * Each entry names a class ending in _PlaylistManager that the Manager helper loads.
     */
    private static final String[] MANAGERS = {
        "Audioplayer_1611629995_e6f1695eee", "Audioplayer_1611630037_a490061035", "Audioplayer_1611630096_06519b1220",
        "Audioplayer_1611630153_bda2bded26", "Audioplayer_1611630213_cb2f4e1114", "Audioplayer_1611630284_5a7300c912",
        "Audioplayer_1611630333_dca79707bb", "Audioplayer_1611630408_175f92c0e1", "Audioplayer_1611630476_49282b80ad",
        "Audioplayer_1611630548_68efce177a", "Audioplayer_1611630612_e517fa38aa", "Audioplayer_1611630680_d28274fbc1",
        "Audioplayer_1611630736_d81ce3dfc3", "Audioplayer_1611630800_c97854d1a3", "Audioplayer_1619841735_64829febd9"
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Copies the rule's server, so a test can stop it and swap in another.
     */
    @Before
    public void startServer() {
        server = standIn.server;
    }

    @Test
    public void screenBuildsItsPlaylistFromItsArrays() {
        Set<String> expandable = new HashSet<String>();
        for (String screen : SCREENS) {
            if (Playlist.isExpandable(app, array(screen, "types"), array(screen, "files"))) {
                expandable.add(screen);
            }
        }
        // Of all the screens, only SCREEN and screen 0612 have arrays that can be expanded.
        assertEquals(new HashSet<String>(Arrays.asList(SCREEN, "Audioplayer_1611630612_e517fa38aa")), expandable);

        Playlist playlist = fromArrays("Audioplayer_1611630333_dca79707bb");
        assertEquals(3, playlist.size());
        assertEquals("Audioplayer_1611630333_dca79707bb/playlist_1", playlist.id);
        AudioItem stream = playlist.getItem(1);
        assertEquals("http://localhost:8080/stream", stream.uri);
        assertEquals("Tone Radio", stream.title);
        // The stream is expected to be live and remote, and not downloadable.
        assertTrue(stream.type.isLiveStream() && stream.isRemote() && !stream.isDownloadable());
        assertTrue(playlist.getItem(0).isAsset());
        // No track is current until one is chosen.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void everyManagerExpandsTheFeedSavesItAndLoadsItLater() throws Exception {
        for (String version : MANAGERS) {
            Manager manager = new Manager(version);
            // Removes the file the previous version saved, so this version's first LOAD finds
            // nothing.
            app.deleteFile(FILE);

            // The screen asks for its saved copy first and expands when there is none.
            manager.handle(manager.load(86400000L));
            assertEquals(version, PlaylistStatus.NOT_FOUND, manager.status());
            assertEquals(version, manager.root + ".broadcast.PLAYLIST_NOT_LOADED", manager.received.get(0).getAction());

            // The expansion starts from the playlist that the manager holds as current.
            manager.setCurrent(template(SCREEN).build());
            // Expanding with SAVE_AFTER_EXPANDING sends EXPANDED, then SAVED, and leaves the
            // status at SAVED.
            manager.handle(manager.expand());
            assertEquals(version, PlaylistStatus.SAVED, manager.status());
            assertEquals(version, manager.root + ".broadcast.PLAYLIST_EXPANDED", manager.received.get(1).getAction());
            assertEquals(version, manager.root + ".broadcast.PLAYLIST_SAVED", manager.received.get(2).getAction());
            Playlist expanded = manager.current();
            assertEquals(version, 3, expanded.size());
            assertEquals("tone_low.wav", expanded.getUri(0));
            assertEquals("http://localhost:8080/episode1.wav", expanded.getUri(1));
            assertEquals("Second Tone", expanded.getItem(2).title);
            assertEquals(AudioItem.TrackType.FILE, expanded.getItem(2).type);

            // Later (onRestart after SAVED) the screen loads the saved copy with a day's limit.
            manager.setCurrent(null);
            manager.handle(manager.load(86400000L));
            assertEquals(version, PlaylistStatus.FRESH, manager.status());
            Intent loaded = manager.received.get(3);
            assertEquals(version, manager.root + ".broadcast.PLAYLIST_LOADED", loaded.getAction());
            assertEquals(version, SCREEN + "/playlist_4", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = manager.current();
            // The loaded copy must match the expanded one, together with the author and image the
            // expansion filled in.
            assertTrue(version, playlist.isIdentical(expanded));
            assertEquals(version, "Tone Maker", playlist.author);
            assertEquals(version, "http://localhost:8080/cover.png", playlist.imageUrl);
        }
    }

    @Test
    public void loadTellsFreshStaleAndUnreadableCopiesApart() throws Exception {
        Manager manager = new Manager(SCREEN);
        manager.setCurrent(template(SCREEN).build());
        manager.handle(manager.intent("SAVE"));
        assertEquals(PlaylistStatus.SAVED, manager.status());

        // Sleeping 5 ms makes the saved file older than the 1 ms limit of the next load, so the
        // load reports STALE.
        Thread.sleep(5);
        manager.handle(manager.load(1L));
        assertEquals(PlaylistStatus.STALE, manager.status());
        assertEquals("STALE", manager.received.get(1).getStringExtra(EXTRA + "STATUS"));
        // The load intent of the static builder sends no age limit.
        manager.handle(Audioplayer_1611630096_06519b1220_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, manager.status());

        // A truncated JSON document, so the next load fails to parse it.
        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("{\"timestamp\":".getBytes("UTF-8"));
        out.close();
        manager.handle(manager.load(0L));
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.status());
    }

    @Test
    public void cancelStopsTheManagersWork() throws Exception {
        Manager manager = new Manager(SCREEN);
        IntentService service = Robolectric.buildIntentService(manager.type).create().get();
        // CANCEL goes to the same instance that then handles the jobs, so those jobs see the
        // cancellation.
        service.onStartCommand(manager.intent("CANCEL"), 0, 1);

        manager.handle(service, manager.load(0L));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status());
        manager.setCurrent(template(SCREEN).build());
        manager.handle(service, manager.expand());
        assertEquals(manager.root + ".broadcast.ERROR", manager.received.get(1).getAction());
        assertEquals("CANCELLED_EXPANDING", manager.received.get(1).getStringExtra(EXTRA + "STATUS"));
        // No file is saved, even though the expand intent asks for a save afterwards.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void feedAnsweredWithAnErrorFailsTheExpansion() throws Exception {
        server.stop();
        // A new server on a free port, serving an empty folder. It is stored back in the rule so
        // the rule holds the running server.
        server = standIn.server = new StandInServer(0, folder.newFolder());
        Manager manager = new Manager(SCREEN);
        manager.setCurrent(template(SCREEN).build());
        manager.handle(manager.expand());

        assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status());
        assertEquals("ERROR_EXPANDING", manager.received.get(0).getStringExtra(EXTRA + "STATUS"));
        // A failed expansion saves nothing.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void nextAndPreviousStopOrWrapAtTheEndsByRepeatMode() {
        Playlist playlist = assets();
        playlist.setCurrentIndex(2);
        // With the default repeat mode, a manual next at the last index fails and the index stays
        // put. Likewise, previous at index 0 fails.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic advance repeats index 0. A manual one still moves to 1, and
        // still stops at the end.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next wraps from 2 to 0 and previous wraps from 0 back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleChangesThePlayOrderOnly() {
        Playlist playlist = assets();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling starts from index 1. Only the play order changes: getUri still returns the
        // tracks in their stored order.
        playlist.shuffle();

        assertEquals("tone_high.wav", playlist.getUri(0));
        assertEquals("tone_mid.wav", playlist.getUri(1));
        assertEquals("tone_low.wav", playlist.getUri(2));
        Set<Integer> played = new HashSet<Integer>();
        // Manual next visits each remaining track exactly once and then returns false. Starting at
        // 1, it visits 0 and 2.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)), played);
        assertTrue(playlist.previous());
        assertNotEquals(1, playlist.getCurrentIndex());
    }

    /** Screen 0800's three bundled tones. */
    private Playlist assets() {
        return fromArrays("Audioplayer_1611630800_c97854d1a3");
    }

    /** A screen's playlist as the screen builds it when it is not expandable. */
    private Playlist fromArrays(String screen) {
        return template(screen).fromResources(app, array(screen, "files"), array(screen, "titles"),
                array(screen, "descriptions"), array(screen, "types")).build();
    }

    /** The expander as a screen sets it up before building or expanding its playlist. */
    private Playlist.PlaylistExpander template(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // SCREEN's playlist uses id playlist_4, matching its saved file. Every other screen uses
        // playlist_1.
        expander.id = screen + (SCREEN.equals(screen) ? "/playlist_4" : "/playlist_1");
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = APP + screen;
        return expander;
    }

    private int array(String screen, String part) {
        return app.getResources().getIdentifier(screen + "_track_" + part, "array", app.getPackageName());
    }

    /** One playlist manager, sent intents as a screen sends them; its broadcasts are caught. */
    private final class Manager {
        final String root;
        final Class<? extends IntentService> type;
        final List<Intent> received = new ArrayList<Intent>();

        Manager(String version) throws ClassNotFoundException {
            root = APP + version + ".PlaylistManager";
            // Throws if this version has no manager class, which fails the test at construction.
            type = Class.forName(APP + version + "_PlaylistManager").asSubclass(IntentService.class);
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(root + ".broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is never unregistered, so received keeps growing for the whole test.
            // Assertions index into it by position.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
        }

        Intent intent(String action) {
            Intent intent = new Intent(root + ".action." + action, null, app, type);
            // Every job names the same file, FILE, so jobs share one saved copy.
            intent.putExtra(EXTRA + "FILENAME", FILE);
            return intent;
        }

        Intent load(long maxAge) {
            return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }

        Intent expand() {
            // Always SCREEN's arrays, whichever version is being tested.
            return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(SCREEN, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(SCREEN, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(SCREEN, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(SCREEN, "types"))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        void handle(Intent intent) throws Exception {
            // Each call creates a new service instance. Only the cancel test reuses one, through
            // the two-argument form.
            handle(Robolectric.buildIntentService(type, intent).create().get(), intent);
        }

        void handle(IntentService service, Intent intent) throws Exception {
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // onHandleIntent is protected, so it is invoked by reflection. The idle that follows
            // delivers the local broadcasts the job posted.
            onHandleIntent.invoke(service, intent);
            shadowOf(Looper.getMainLooper()).idle();
        }

        PlaylistStatus status() throws Exception {
            // The first static method that returns a PlaylistStatus and takes one argument, called
            // with the application.
            return (PlaylistStatus) staticMethod(PlaylistStatus.class, 1).invoke(null, app);
        }

        Playlist current() throws Exception {
            // The first static no-argument method that returns a Playlist.
            return (Playlist) staticMethod(Playlist.class, 0).invoke(null);
        }

        void setCurrent(Playlist playlist) throws Exception {
            // Takes the first static method whose single parameter is a Playlist. It fails with an
            // AssertionError if the class has none.
            for (Method method : type.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers())
                        && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                    method.setAccessible(true);
                    method.invoke(null, playlist);
                    return;
                }
            }
            throw new AssertionError("no setter in " + type);
        }

        /** The manager's static status reader or playlist getter, whatever its name in this version. */
        private Method staticMethod(Class<?> returns, int parameters) {
            // getDeclaredMethods has no fixed order, so this relies on each class having only one
            // static method that matches.
            for (Method method : type.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                        && method.getParameterTypes().length == parameters) {
                    method.setAccessible(true);
                    return method;
                }
            }
            throw new AssertionError("no " + returns.getSimpleName() + " method in " + type);
        }
    }
}
