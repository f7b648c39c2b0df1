package com.mivorio.dev841869.app995612;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups, run as the player screens create them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Background work in the order it was submitted; finish() runs it first-in, first-out.
     */
    private final List<Runnable> background = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        // Tasks are queued here instead of running, so the order of background steps, and of the
        // callbacks they post, follows the order of execute calls.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // A source that starts with a file's first kilobyte holds the tags given for that file.
        DataSource.setFileDescriptorTransform(TrackInfoTest::head);
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
        // The timeout is static, so the value one test sets would otherwise carry over into the
        // tests that run after it.
        TrackInfoTask.timeout = 10000;
    }

    @Test
    public void tagsOfABundledTrack() throws IOException {
        // Keyed by the bundled asset's own bytes, so the descriptor opened below produces the same
        // key.
        tell("src/main/assets/tone_mid.wav", "Middle", "Tone Maker", "Tones", "2021");
        AssetMetadataTask task = new AssetMetadataTask(new AssetMetadataListener() {
            public void onMetadataUpdated(String title, String album, String artist, String year) {
                calls.add(title + "/" + album + "/" + artist + "/" + year);
            }
        });
        // openFd gives the asset's descriptor with its start offset, and head reads from that
        // offset, so the key is the asset's first kilobyte.
        task.execute(RuntimeEnvironment.getApplication().getAssets().openFd("tone_mid.wav"));
        finish();
        // The listener's arguments come as title, album, artist, year, so album comes before
        // artist in this record.
        assertEquals(Arrays.asList("Middle/Tones/Tone Maker/2021"), calls);
    }

    @Test
    public void tagsOfARemoteFile() throws IOException {
        tell("stubs/www/song.wav", "Song", "Singer", "Songs", "2020");
        RemoteMetadataTask task = new RemoteMetadataTask(new AudioMetadataTask.DownloadCallbacks() {
            @Override
            public void onDownloadedAudioMetadata(TrackInfo metadata) {
                // Recorded as title/artist/album/year, which is a different order from the asset
                // test.
                calls.add(metadata.title + "/" + metadata.getArtist() + "/" + metadata.getAlbum() + "/" + metadata.getYear());
            }

            @Override
            public void onErrorDownloadingAudioMetadata() {
                calls.add("error");
            }
        });
        task.execute(new String[]{server.url("song.wav")});
        finish();
        assertEquals(Arrays.asList("Song/Singer/Songs/2020"), calls);
    }

    @Test
    public void statusOfALiveStream() throws IOException {
        // A live listener is opened and one byte read before the lookup, so the server counts one
        // listener while the status is fetched.
        HttpURLConnection listener = (HttpURLConnection) new URL(server.url("stream")).openConnection();
        InputStream audio = listener.getInputStream();
        audio.read();
        DownloadCallbacks task = new DownloadCallbacks(handler());
        task.execute(server.url("stream"));
        finish();
        listener.disconnect();
        // One listener, online, peak 1, the server's maximum 32, one address, 8000 bytes/s.
        String shown = calls.get(0);
        // Either title is accepted, since the stream may be on either one when the status is read.
        assertTrue(shown, shown.equals("handleMetadata 1 1 1 32 1 64 Morning Tone")
                || shown.equals("handleMetadata 1 1 1 32 1 64 Evening Tone"));
        // Exactly one callback is expected, with nothing else after the status.
        assertEquals(1, calls.size());
    }

    @Test
    public void aPageThatIsNotAStatusPageIsRemembered() throws IOException {
        // One page answers 200 but is not a status page; the other answers 404.
        HttpServer notice = serve(200, "<html><body><h1>Sign in to use this network</h1></body></html>");
        HttpServer missing = serve(404, "<html><body><h1>404 Not Found</h1></body></html>");
        String noticeStream = "http://localhost:" + notice.getAddress().getPort() + "/stream";
        String missingStream = "http://localhost:" + missing.getAddress().getPort() + "/stream";
        try {
            // This lookup is expected to produce two calls on the handler, handleBadHtml and then
            // an empty handleMetadata, which are the first two entries below.
            new DownloadCallbacks(handler()).execute(noticeStream);
            new HttpMetadataTask(new TrackInfoTask.DownloadCallbacks() {
                @Override
                public void onDownloadedMetadata(StreamMetadata metadata) {
                    calls.add("onDownloadedMetadata " + describe(metadata));
                }

                @Override
                public void onDownloadFailed() {
                    calls.add("onDownloadFailed");
                }
            }).execute(new String[]{missingStream});
            DownloadCallbacks.Listener raw = new DownloadCallbacks.Listener() {
                @Override
                public void success(String downloadedString) {
                    // Records true when the page text does not parse as a status, that is, when
                    // parse returns null.
                    calls.add("success " + (StreamMetadata.parse(downloadedString) == null));
                }

                @Override
                public void error(String message) {
                    calls.add("error " + message);
                }
            };
            // A raw listener receives the body itself: the 200 page reaches success even though it
            // is no status page, while the 404 reaches error with its code.
            new DownloadCallbacks(raw).execute(new String[]{noticeStream});
            new DownloadCallbacks(raw).execute(new String[]{missingStream});
            finish();
        } finally {
            // stop(0) shuts each server down without waiting for exchanges to finish.
            notice.stop(0);
            missing.stop(0);
        }
        assertEquals(Arrays.asList("handleBadHtml", "handleMetadata empty", "onDownloadFailed", "success true",
                "error HTTP 404"), calls);
    }

    @Test
    public void aTimeOutShowsNoStatusAndIsNotRemembered() throws IOException {
        // Kept short so the test waits briefly, because the socket below never answers and the
        // request can only end by timing out.
        TrackInfoTask.timeout = 300;
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new DownloadCallbacks(handler()).execute("http://localhost:" + silent.getLocalPort() + "/stream");
            // finish() runs inside the try, so the socket is still open while the task waits on
            // it.
            finish();
        }
        // Only an empty status is expected, with no handleBadHtml, unlike a page that arrives but
        // cannot be parsed.
        assertEquals(Arrays.asList("handleMetadata empty"), calls);
    }

    @Test
    public void fileLookupsGiveStatusListenersNoStatusAndTagListenersTheirErrorPath() {
        // A file is not a status page, so this Callback listener is expected to get the empty
        // status.
        new HttpMetadataTask(new TrackInfoTask.Callback() {
            @Override
            public void onTrackInfoReady(StreamMetadata metadata) {
                calls.add("onTrackInfoReady " + describe(metadata));
            }
        }).execute(new String[]{server.url("song.wav")});
        // A name the server has no file for, so the tag listener is expected to take its error
        // path.
        new RemoteMetadataTask(new AudioMetadataTask.DownloadCallbacks() {
            @Override
            public void onDownloadedAudioMetadata(TrackInfo metadata) {
                calls.add("onDownloadedAudioMetadata");
            }

            @Override
            public void onErrorDownloadingAudioMetadata() {
                calls.add("onErrorDownloadingAudioMetadata");
            }
        }).execute(new String[]{server.url("missing.wav")});
        finish();
        assertEquals(Arrays.asList("onTrackInfoReady empty", "onErrorDownloadingAudioMetadata"), calls);
    }

    @Test
    public void cancelKeepsTheCallbackFromRunning() {
        DownloadCallbacks task = new DownloadCallbacks(handler());
        task.execute(server.url("stream"));
        // Only the background work is run, not the looper, so the result is posted but not yet
        // delivered when cancel is called.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        // Cancelled before the main looper runs the posted result, so no callback is recorded.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), calls);
    }

    /** The stream listener of the screen Audioplayer_1611630096_06519b1220. */
    private TrackInfoHandler handler() {
        return new TrackInfoHandler() {
            @Override
            public void handleBadHtml() {
                calls.add("handleBadHtml");
            }

            @Override
            public void handleMetadata(StreamMetadata metadata) {
                calls.add("handleMetadata " + describe(metadata));
            }
        };
    }

    private static String describe(StreamMetadata m) {
        // Compared by identity, so this expects empty() to return the same instance every time.
        if (m == StreamMetadata.empty()) {
            return "empty";
        }
        return m.currentListeners + " " + m.status + " " + m.peakListeners + " " + m.maxListeners + " "
                + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle();
    }

    /** Runs the queued background work on this thread, then the callbacks on the main looper. */
    private void finish() {
        // The list is checked again on every pass, so work queued while earlier work runs is
        // drained as well.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        // Runs only after all background work, so the posted callbacks run in the order the tasks
        // were submitted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tells the shadow retriever the tags of a file, keyed by its first kilobyte. */
    static void tell(String file, String title, String artist, String album, String year) throws IOException {
        // The file must hold at least 1024 bytes, or the String constructor below throws.
        byte[] bytes = Files.readAllBytes(Paths.get(file));
        // ISO-8859-1 maps each byte to one char, so this key equals the string head builds from
        // the same bytes.
        DataSource source = DataSource.toDataSource(new String(bytes, 0, 1024, StandardCharsets.ISO_8859_1));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** A data source's key: the first kilobyte of what the descriptor holds from offset on. */
    static String head(FileDescriptor fd, long offset) {
        try {
            // Holds at most one kilobyte; a shorter source gives a shorter key, cut at the
            // buffer's position.
            ByteBuffer bytes = ByteBuffer.allocate(1024);
            // A positional read, so the key starts at the given offset rather than at the
            // channel's current position.
            new FileInputStream(fd).getChannel().read(bytes, offset);
            return new String(bytes.array(), 0, bytes.position(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // Rethrown unchecked, so that head declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    private static HttpServer serve(int code, String body) throws IOException {
        // A loopback address with port 0 takes a free port, and backlog 0 leaves the system
        // default.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same code and body, with the length sent up front as a fixed-length
        // response.
        page.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Closing the exchange ends the response, so the client's read completes.
            exchange.close();
        });
        page.start();
        return page;
    }
}
