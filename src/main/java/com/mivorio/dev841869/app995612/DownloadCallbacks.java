/*
 * A TrackInfoTask over String input that always passes true as its second constructor argument,
 * which by the class comment selects a live stream's status; the two interfaces give the callback
 * shapes for the raw page and for the parsed status.
 */
package com.mivorio.dev841869.app995612;

/**
 * Reads the status of a live stream: execute(streamUri).
 */
public class DownloadCallbacks extends TrackInfoTask<String> {

    public DownloadCallbacks(Object listener) {
        super(listener, true);
    }

    /** Receives the raw status page when the server answered HTTP 200, else an error message. */
    public interface Listener {

        void success(String downloadedString);

        void error(String message);
    }

    /**
     * Receives the status, or StreamMetadata.empty(), after onError(streamUri, code) on a
     * failure: -1 not a status page, -2 a failure worth trying again, -3 HTTP 200 but unparsable.
     */
    public interface DownloadListener {

        void onResult(StreamMetadata metadata);

        void onError(String streamUri, int code);
    }
}
