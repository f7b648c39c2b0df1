/*
 * Runs one lookup on the AsyncTask worker thread and hands the result back on the UI thread.
 * doInBackground picks the path. In stream mode the parameter is a stream URI, and its status page
 * is fetched and parsed. Otherwise an AssetFileDescriptor is read in place, or a URL string has
 * its head downloaded to a temporary file, and either one goes through MediaMetadataRetriever. The
 * worker records the raw page, an error message, the failure code and the stream URI in fields
 * that onPostExecute reads afterwards, since AsyncTask runs those two methods in that order.
 * onPostExecute then turns the result into whichever callback shape the listener has, trying the
 * types in a fixed order.
 */
package com.mivorio.dev841869.app995612;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Looks up the info of one track in the background: the status page of a live stream (stream
 * mode), or the tags of a bundled asset or of a remote file. The result reaches the listener on
 * the UI thread, by the listener's type, so each listener gets only its own methods.
 * cancel(true) keeps the callback from running.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Connect and read time-out in milliseconds; package-private so that tests can shorten it. */
    static int timeout = 10000;

    // Failure codes, given with the stream URI to a DownloadCallbacks.DownloadListener.
    /** Not HTTP 200, or not HTTP at all. */
    static final int NOT_STATUS_PAGE = -1;
    /** A time-out, a refused connection or no network: worth trying again later. */
    private static final int TRANSIENT_FAILURE = -2;
    /** HTTP 200, but the page is not a status page. */
    static final int UNPARSABLE_PAGE = -3;

    /** Status-page servers may answer other clients with the stream itself or an ICY reply. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Status pages are read up to 16 KiB and anything past that is cut off before parsing. A cut
     * inside a multi-byte UTF-8 character decodes to a replacement character.
     */
    private static final int PAGE_LIMIT = 16 * 1024;
    /** How much of a remote file is fetched for its tags; tags at the end of a file are missed. */
    private static final int HEAD_LIMIT = 256 * 1024;

    /**
     * Any object; only its runtime type matters, and an object that matches none of the types
     * checked in onPostExecute gets no callback.
     */
    private final Object listener;
    /**
     * Fixed for the task's life: true means the parameter is a String stream URI, false means an
     * AssetFileDescriptor or a URL string.
     */
    private final boolean streamMode;

    // Set in doInBackground and read in onPostExecute.
    private String streamUri;
    private String page;
    private String message;
    /**
     * Stays 0 when nothing failed, which is always the case outside stream mode; otherwise it
     * holds one of the codes above.
     */
    private int failure;

    TrackInfoTask(Object listener, boolean streamMode) {
        this.listener = listener;
        this.streamMode = streamMode;
    }

    @Override
    protected Object doInBackground(P... params) {
        // Only the first parameter is used.
        Object source = params[0];
        if (streamMode) {
            streamUri = (String) source;
            return readStatus(streamUri);
        }
        // A non-stream source that is not an asset descriptor is taken as a URL string.
        if (source instanceof AssetFileDescriptor) {
            return readAssetTags((AssetFileDescriptor) source);
        }
        return readRemoteTags((String) source);
    }

    /**
     * Reads scheme://host[:port]/7.html of the stream.
     *
     * @return the status, or null with failure set
     */
    private StreamMetadata readStatus(String uri) {
        try {
            URI stream = new URI(uri);
            HttpURLConnection connection = open(new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html"));
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                // getResponseCode opens the connection, so a time-out or refused connection throws
                // here as an IOException and counts as transient.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    message = "HTTP " + code;
                    failure = NOT_STATUS_PAGE;
                    return null;
                }
                // page is set only after a 200 reply, so the raw listener still gets the text when
                // parsing fails below.
                page = new String(read(connection, PAGE_LIMIT), "UTF-8");
            } finally {
                // Runs on every path, including the early return for a non-200 code.
                connection.disconnect();
            }
        } catch (URISyntaxException | MalformedURLException | ProtocolException e) {
            message = e.toString();
            failure = NOT_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            message = e.toString();
            failure = TRANSIENT_FAILURE;
            return null;
        }
        // Reached only after a 200 reply, so page is not null here. A null from parse marks the
        // page as not a status page, while page keeps the raw text.
        StreamMetadata metadata = StreamMetadata.parse(page);
        if (metadata == null) {
            failure = UNPARSABLE_PAGE;
        }
        return metadata;
    }

    /** @return the tags, or null when the asset can't be read; the asset is closed */
    private static TrackInfo readAssetTags(AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine the retriever to the asset's own region of a
            // descriptor that can point into a larger file such as the APK.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released before the asset is closed, so it no longer uses the
            // descriptor at that point.
            release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    /**
     * Fetches the head of the file into a temporary file and reads its tags from there, since
     * the retriever's own HTTP access has no time-out.
     *
     * @return the tags, or null when the file can't be fetched or read
     */
    private static TrackInfo readRemoteTags(String url) {
        File head = null;
        try {
            HttpURLConnection connection = open(new URL(url));
            byte[] bytes;
            try {
                // Asks for bytes 0 to 262143. A server that ignores Range answers 200 with the
                // whole file, and read() still stops after 256 KiB.
                connection.setRequestProperty("Range", "bytes=0-" + (HEAD_LIMIT - 1));
                int code = connection.getResponseCode();
                // 206 is the reply to the Range request and 200 the full-file reply; any other
                // code gives null.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    return null;
                }
                bytes = read(connection, HEAD_LIMIT);
            } finally {
                connection.disconnect();
            }
            // The head is written out and the stream closed before the file is reopened for
            // reading, so the retriever sees every byte.
            head = File.createTempFile("trackinfo", null);
            FileOutputStream out = new FileOutputStream(head);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            FileInputStream in = new FileInputStream(head);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The retriever reads from the descriptor of the local copy and never goes to the
                // network itself.
                retriever.setDataSource(in.getFD());
                return tags(retriever);
            } finally {
                release(retriever);
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // head is null when the failure came before the temporary file existed; otherwise the
            // file is deleted whatever the outcome.
            if (head != null) {
                head.delete();
            }
        }
    }

    /**
     * Both time-outs take the shared static value at the moment the connection is opened, so
     * changing it affects only later connections.
     */
    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }

    /** Reads the response body, at most limit bytes. */
    private static byte[] read(HttpURLConnection connection, int limit) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Each read asks for no more than what is left below limit, so the result never
            // exceeds it. With limit 16384 and a first read of 5000 bytes, the next read asks for
            // min(8192, 11384) = 8192. Once limit is reached, the rest of the body is left unread.
            while ((out.size() < limit) && ((count = in.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) != -1)) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Only these five tags are read; artworkUrl keeps its default.
     */
    private static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a tag the file lacks, and that becomes "" to keep
        // TrackInfo's rule.
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }

    private static void release(MediaMetadataRetriever retriever) {
        // A failure to release is ignored, so it cannot replace the task's result.
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }

    /**
     * Gives the result to the listener. A stream status is shown as the parsed status, or
     * StreamMetadata.empty() on any failure; a listener typed for a status that asked for the
     * tags of a file gets empty(). Tags are "" when the file could not be read, except where the
     * listener has its own error path.
     */
    @Override
    protected void onPostExecute(Object result) {
        // shown is never null: a tags result, a failure or a null from readStatus all give
        // StreamMetadata.empty().
        StreamMetadata shown = (result instanceof StreamMetadata) ? (StreamMetadata) result : StreamMetadata.empty();
        // info stays null for a stream task or a failed read. tags then gives listeners without an
        // error path a TrackInfo made of "" values.
        TrackInfo info = (result instanceof TrackInfo) ? (TrackInfo) result : null;
        TrackInfo tags = (info != null) ? info : new TrackInfo();
        // TRANSIENT_FAILURE is left out, so a stream that was only unreachable is not reported as
        // lacking a status page.
        boolean badPage = (failure == NOT_STATUS_PAGE) || (failure == UNPARSABLE_PAGE);

        // The checks run in this order and the first match wins, so a listener that implements
        // several of these types gets only the first one's callbacks.
        if (listener instanceof TrackInfoHandler) {
            // handleBadHtml comes first, and handleMetadata follows in every case.
            if (badPage) {
                ((TrackInfoHandler) listener).handleBadHtml();
            }
            ((TrackInfoHandler) listener).handleMetadata(shown);
        } else if (listener instanceof DownloadCallbacks) {
            // A transient failure is not badPage, so it arrives as onDownloadedMetadata with
            // empty().
            if (badPage) {
                ((DownloadCallbacks) listener).onDownloadFailed();
            } else {
                ((DownloadCallbacks) listener).onDownloadedMetadata(shown);
            }
        } else if (listener instanceof com.mivorio.dev841869.app995612.DownloadCallbacks.Listener) {
            com.mivorio.dev841869.app995612.DownloadCallbacks.Listener raw = (com.mivorio.dev841869.app995612.DownloadCallbacks.Listener) listener;
            // success gets the raw text whenever a 200 page was read, even one that did not parse;
            // otherwise error gets the recorded message.
            if (page != null) {
                raw.success(page);
            } else {
                raw.error(message);
            }
        } else if (listener instanceof com.mivorio.dev841869.app995612.DownloadCallbacks.DownloadListener) {
            com.mivorio.dev841869.app995612.DownloadCallbacks.DownloadListener downloadListener = (com.mivorio.dev841869.app995612.DownloadCallbacks.DownloadListener) listener;
            // onError with the code comes first, then onResult always follows, so this listener
            // also sees empty() after any failure, transient ones included.
            if (failure != 0) {
                downloadListener.onError(streamUri, failure);
            }
            downloadListener.onResult(shown);
        } else if (listener instanceof HttpMetadataListener) {
            ((HttpMetadataListener) listener).onMetadataUpdated(shown);
        } else if (listener instanceof StreamMetadataTask.Listener) {
            ((StreamMetadataTask.Listener) listener).onMetadataReceived(shown);
        } else if (listener instanceof Callback) {
            ((Callback) listener).onTrackInfoReady(shown);
        } else if (listener instanceof TrackInfoOutcome) {
            ((TrackInfoOutcome) listener).trackInfoReady(shown);
        } else if (listener instanceof TrackTagHandler) {
            ((TrackTagHandler) listener).handleTags(tags.title, tags.artist, tags.album, tags.year);
        } else if (listener instanceof AssetMetadataListener) {
            ((AssetMetadataListener) listener).onMetadataUpdated(tags.title, tags.album, tags.artist, tags.year);
        } else if (listener instanceof Listener) {
            ((Listener) listener).onTrackInfoReceived(tags.title, tags.artist, tags.album, tags.year);
            ((Listener) listener).metadataDownloaded(shown);
        } else if (listener instanceof AudioMetadataTask.DownloadCallbacks) {
            // Here a failed read takes the dedicated error method instead of arriving as empty
            // tags.
            if (info != null) {
                ((AudioMetadataTask.DownloadCallbacks) listener).onDownloadedAudioMetadata(info);
            } else {
                ((AudioMetadataTask.DownloadCallbacks) listener).onErrorDownloadingAudioMetadata();
            }
        } else if (listener instanceof TrackInfoListener) {
            ((TrackInfoListener) listener).onTrackInfo(info);
        }
    }

    /**
     * A listener that overrides the one method it needs: the tags of a file, or a stream
     * status (StreamMetadata.empty() for a file).
     */
    public abstract static class Listener {

        /**
         * Both methods are empty defaults and both are called, tags first, so a subclass overrides
         * only the one it uses.
         */
        public void onTrackInfoReceived(String title, String artist, String album, String year) {
        }

        public void metadataDownloaded(StreamMetadata metadata) {
        }
    }

    /** Receives a stream status, or StreamMetadata.empty() when there is none or the track is a file. */
    public interface Callback {

        void onTrackInfoReady(StreamMetadata metadata);
    }

    /** Receives a stream status; onDownloadFailed() alone when the server gave no status page. */
    public interface DownloadCallbacks {

        void onDownloadedMetadata(StreamMetadata metadata);

        void onDownloadFailed();
    }
}
