/*
 * Drives AudioCacheService through the intents a screen sends, and checks the results through the
 * local broadcasts it answers with. Robolectric only records the services the cache starts.
 * runUntil therefore keeps handing each recorded intent to deliver, which runs it on a controller
 * kept per class, and idles the main looper so results get broadcast. A receiver registered in
 * setUp turns each broadcast into a string in broadcasts or a state in states, and the tests wait
 * on those. tearDown destroys every controller, stops the server and clears the static cache
 * registry, so no test inherits another's state.
 */
package com.mivorio.dev841869.app995612;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The audio cache, driven by the intents that the screens send, against the stand-in server. The
 * test plays the system's part: it runs the services that the cache starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action, extra and class name the cache uses.
     */
    private static final String P = "com.mivorio.dev841869.app995612.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * A cache file name in an older naming; the merge test writes it and expects it to be deleted
     * once merged.
     */
    private static final String OLD_FILE = "Audioplayer_1611630800_c97854d1a3_cache.dat";

    private Application app;
    private StandInServer server;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    /** The running IntentServices by class name. */
    private final Map<String, ServiceController<? extends Service>> workers = new LinkedHashMap<>();
    /** Intents started for anything else, such as the autoplay intent. */
    private final List<Intent> otherStarts = new ArrayList<>();
    /** Broadcasts of the cache service: action suffix, then FROM_URI, FILE or FILENAME. */
    private final List<String> broadcasts = new ArrayList<>();
    /** STATUS_CHANGE states, each change of state once. */
    private final List<String> states = new ArrayList<>();
    /**
     * The last ERROR broadcast, kept for its message extra.
     */
    private Intent lastError;
    /**
     * Class name whose started intents deliver keeps in heldBack instead of running them; null
     * runs everything.
     */
    private String holdBack;
    private final List<Intent> heldBack = new ArrayList<>();
    /**
     * Raised before every startCommand, so each start gets its own id as it would under the
     * system.
     */
    private int startId;

    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action without its common prefix, for example "DOWNLOADED".
            String action = intent.getAction().substring((P + "AudioCache.broadcast.").length());
            if (action.equals("STATUS_CHANGE")) {
                String state = intent.getStringExtra(P + "extra.STATUS");
                // Repeated broadcasts of the same state are folded, so states lists each
                // transition once, for example QUEUED, DOWNLOADING, DOWNLOADED.
                if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
                    states.add(state);
                }
                return;
            }
            if (action.equals("ERROR")) {
                lastError = intent;
            }
            String about = intent.getStringExtra(P + "extra.FROM_URI");
            about = about != null ? about : intent.getStringExtra(P + "extra.FILE");
            // The subject falls back from FROM_URI to FILE to FILENAME, so an entry reads like
            // "DOWNLOADED <uri>" or "SAVED audio_cache.dat", or "<action> null" when none of them
            // is set.
            about = about != null ? about : intent.getStringExtra(P + "extra.FILENAME");
            broadcasts.add(action + " " + about);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(0);
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "ALREADY_IN_CACHE", "DOWNLOADED",
                "DELETED", "LOADED", "CANCELLED", "SAVED", "ERROR")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A broadcast carrying CATEGORY_DEFAULT would not match a filter that lacks it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(screen, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // Every worker that was started is destroyed first, then the cache service.
        for (ServiceController<? extends Service> worker : workers.values()) {
            worker.destroy();
        }
        cacheController.destroy();
        server.stop();
        // The registry is static: a later test starts as a new process would.
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService.registerCache("other.dat", null);
    }

    private void startCacheService() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
    }

    /** Binds the cache service as a screen does and chooses the global cache file. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // The binder holds a reference to the service, so the test calls its methods directly, as
        // a bound screen would.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) cache.onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService bound = binder.serviceReference.get();
        bound.setCurrentFile(CACHE_FILE);
        return bound;
    }

    /** What a screen's startService sends to the cache service. */
    private void send(String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        if (action.equals("DOWNLOAD")) {
            // AUTOPLAY is always set on a download, and it is true only when an intent to start
            // afterwards is given.
            intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
            if (autoplay != null) {
                intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
            }
        }
        cacheController.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the services that were started and the main looper until the condition holds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        // A 15 s deadline; the failure message lists the broadcasts seen so far.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out; broadcasts " + broadcasts, System.currentTimeMillis() < end);
            Intent started;
            // Drains every recorded start, including starts that a service delivered in this loop
            // made itself.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
            }
            // Runs what the services posted to the main thread, so their local broadcasts reach
            // the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets IntentService worker threads, which run outside the looper,
            // make progress.
            Thread.sleep(5);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        // holdBack is checked first, so even a start of the cache service itself can be held.
        if (name.equals(holdBack)) {
            heldBack.add(intent);
        } else if (!name.startsWith(P + "AudioCache") && !name.equals(FileDownloader.class.getName())) {
            otherStarts.add(intent);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheController.withIntent(intent).startCommand(0, ++startId);
        } else {
            // One controller per class is created on first use and then reused, so later intents
            // reach the same running instance, as they would under the system.
            if (!workers.containsKey(name)) {
                workers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            workers.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    private String download(String file) throws Exception {
        String uri = server.url(file);
        send("DOWNLOAD", uri, null);
        runUntil(() -> broadcasts.contains("DOWNLOADED " + uri));
        return uri;
    }

    private static byte[] served(String file) throws Exception {
        // Read from stubs/www relative to the working directory; the cache's stored copies are
        // compared with these files.
        return Files.readAllBytes(new File("stubs/www", file).toPath());
    }

    @Test
    public void downloadBringsTheServedFileIntoTheCacheAndAutoplays() throws Exception {
        String uri = server.url("song.wav");
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        send("DOWNLOAD", uri, PendingIntent.getService(app, 0, play, 0));
        // Waits for both the download and the autoplay start, which arrive separately.
        runUntil(() -> broadcasts.contains("DOWNLOADED " + uri) && !otherStarts.isEmpty());

        // Because the receiver folds repeats, this is the exact order of transitions.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertTrue(cache.isReady(uri));
        assertArrayEquals(served("song.wav"), Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        // A screen that chooses the cache file only now keeps what was downloaded before.
        assertTrue(bind().isReady(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("song.wav");
        File file = new File(cache.getFilePath(uri));

        send("DELETE", uri, null);
        runUntil(() -> broadcasts.contains("DELETED " + uri));

        assertFalse(file.exists());
        assertFalse(cache.isReady(uri));
        // The entry itself stays in the map after its file is gone.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);

        // The service may end before the file is gone.
        String other = download("episode1.wav");
        File otherFile = new File(cache.getFilePath(other));
        send("DELETE", other, null);
        // When the service is destroyed, it has only recorded its start of the deletion. runUntil
        // delivers that start once the new instance exists, and the file still goes.
        cacheController.destroy();
        startCacheService();
        runUntil(() -> broadcasts.contains("DELETED " + other));
        assertFalse(otherFile.exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService bound = bind();
        // The live stream never ends, so its download runs until it is cancelled.
        String uri = server.url("stream");
        send("DOWNLOAD", uri, null);
        // Waits on the state instead of a broadcast, because this download never finishes.
        runUntil(() -> bound.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        bound.cancelDownload(uri);
        runUntil(() -> bound.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // The downloader stopped itself; as the system would, end it, then end the stream.
        workers.remove(FileDownloader.class.getName()).destroy();
        server.stop();
        // IntentService runs its work on a thread named after the class, so once that thread is
        // gone the file checks below see the downloader's final result.
        runUntil(() -> !threadRuns("IntentService[FileDownloader]"));

        assertFalse(new File(bound.getItemPath(uri)).exists());
        assertFalse(new File(bound.getItemPath(uri) + ".part").exists());
        assertFalse(broadcasts.contains("DOWNLOADED " + uri));
    }

    private static boolean threadRuns(String name) {
        // Looks through every live thread of the JVM by name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theCacheFileSurvivesARestartOfTheService() throws Exception {
        AudioCacheService bound = bind();
        String uri = download("song.wav");
        String path = bound.getFilePath(uri);
        // Waits until the map has been written, since the restart reads it back from disk.
        runUntil(() -> broadcasts.contains("SAVED " + CACHE_FILE));

        // A new process: no cache is registered, the service starts again and is bound again.
        cacheController.destroy();
        AudioCacheService.registerCache(CACHE_FILE, null);
        startCacheService();
        AudioCacheService restarted = bind();
        runUntil(() -> broadcasts.contains("LOADED " + CACHE_FILE));

        assertTrue(restarted.isReady(uri));
        assertEquals(path, restarted.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(uri).state);
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        AudioCacheService bound = bind();
        holdBack = FileDownloader.class.getName();
        String uri = server.url("song.wav");
        send("DOWNLOAD", uri, null);
        bound.setCurrentFile("other.dat");
        // The download is queued under audio_cache.dat before the current file changes, and the
        // held FileDownloader start has not run yet.
        runUntil(() -> broadcasts.contains("SAVED " + CACHE_FILE) && heldBack.size() == 1);

        holdBack = null;
        // Delivered only after the switch, so the finished download must be recorded in the file
        // it was queued for.
        deliver(heldBack.get(0));
        runUntil(() -> broadcasts.contains("DOWNLOADED " + uri));

        assertFalse(bound.hasItem(uri));
        AudioCacheMap saved = new AudioCacheMap();
        // Reads the file straight from disk into a fresh map, apart from any service.
        saved.load(app, CACHE_FILE, new CancelFlag());
        assertTrue(saved.isReady(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertArrayEquals(served("song.wav"), Files.readAllBytes(new File(saved.getFilePath(uri)).toPath()));
    }

    @Test
    public void aRefusedTypeOrAMissingFileEndsAsAnError() throws Exception {
        // notice.html is refused for its content type and missing.wav by a 404; neither may leave
        // a file behind.
        for (String file : Arrays.asList("notice.html", "missing.wav")) {
            String uri = server.url(file);
            send("DOWNLOAD", uri, null);
            runUntil(() -> broadcasts.contains("ERROR " + uri));

            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            String message = lastError.getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(file.endsWith(".html") ? "text/html" : "404"));
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
    }

    @Test
    public void anExistingFileIsNotFetchedAgain() throws Exception {
        String uri = download("song.wav");
        // With the server gone, anything that reached the network would fail, so both answers
        // below must come from what is already on disk.
        server.stop();

        // The cache holds it: the service answers at once.
        send("DOWNLOAD", uri, null);
        runUntil(() -> broadcasts.contains("ALREADY_IN_CACHE " + uri));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // A new cache without the entry: the downloader finds the file in place.
        cacheController.destroy();
        startCacheService();
        // Cleared so the DOWNLOADED entry from the first fetch cannot satisfy the wait.
        broadcasts.clear();
        send("DOWNLOAD", uri, null);
        runUntil(() -> broadcasts.contains("DOWNLOADED " + uri));
        assertTrue(cache.isReady(uri));
        assertArrayEquals(served("song.wav"), Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
    }

    @Test
    public void theDownloaderTakesNoCancelForADownloadAndNamesAFileInADirectoryAfterItsUri() throws Exception {
        AudioCacheService bound = bind();
        // With no extras a cancel is for whatever runs. Nothing runs: the downloader stops, and the
        // system ends it.
        deliver(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        workers.remove(FileDownloader.class.getName()).destroy();
        String queued = server.url("episode1.wav");
        bound.setItemStatus(queued, CacheItem.CacheState.QUEUED);
        bound.cancelDownload(queued);
        // Delivers the start that cancelDownload made to a fresh FileDownloader; the queued item
        // must still be QUEUED afterwards.
        deliver(shadowOf(app).getNextStartedService());

        File dir = Files.createTempDirectory("downloads").toFile();
        String uri = server.url("song.wav");
        // TO_PATH names a directory, so the file inside it takes the URI's last segment, song.wav.
        deliver(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", dir.getPath()).putExtra(P + "extra.AUDIO_CACHE_FILENAME", CACHE_FILE));
        runUntil(() -> broadcasts.contains("DOWNLOADED " + uri));

        assertEquals(CacheItem.CacheState.QUEUED, bound.getItem(queued).state);
        assertArrayEquals(served("song.wav"), Files.readAllBytes(new File(dir, "song.wav").toPath()));
    }

    @Test
    public void anOldScreenCacheFileIsMergedOnceAndDeleted() throws Exception {
        String oldUri = server.url("episode1.wav");
        AudioCacheMap old = new AudioCacheMap();
        old.setPath(oldUri, "/old/episode1.wav");
        old.setFlag(oldUri, true);
        // Written under the older name before any service binds, as a screen would have left it.
        old.save(app, OLD_FILE, new CancelFlag());
        AudioCacheService bound = bind();
        String uri = download("song.wav");

        bound.loadIfNotMissing(OLD_FILE);
        // Waits for both the merge and the deletion of the old file.
        runUntil(() -> broadcasts.contains("LOADED " + OLD_FILE) && !app.getFileStreamPath(OLD_FILE).exists());

        assertTrue(bound.isReady(oldUri) && bound.isReady(uri));
        assertEquals("/old/episode1.wav", bound.getFilePath(oldUri));
        bound.loadIfNotMissing(OLD_FILE);
        // The old file is gone, so the second call starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pastItsSizeTheMapDropsTheLeastRecentlyUsedIdleEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Holds at most 2 entries; each dropped entry reports its URI and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File a = File.createTempFile("track", ".wav");
        File b = File.createTempFile("track", ".wav");
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Touching a makes b the least recently used entry.
        map.getItem("a");

        map.setStatus("queued", CacheItem.CacheState.QUEUED);
        map.setStatus("downloading", CacheItem.CacheState.DOWNLOADING);
        map.setStatus("new", CacheItem.CacheState.NONE);

        // Adding queued makes three entries, so b goes; adding downloading makes three again, so a
        // goes. After new is added the map keeps three entries, because neither queued,
        // downloading nor the newly added entry is dropped.
        assertEquals(Arrays.asList("b true", "a true"), deleted);
        assertFalse(a.exists() || b.exists());
        assertTrue(map.hasItem("queued") && map.hasItem("downloading") && map.hasItem("new"));
    }
}
