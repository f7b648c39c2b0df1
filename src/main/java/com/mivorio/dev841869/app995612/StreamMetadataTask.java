/*
 * Fixes TrackInfoTask's parameter to a String uri and passes true as its second constructor
 * argument; Listener is the callback type for the result.
 */
package com.mivorio.dev841869.app995612;

/**
 * Reads the status of a live stream: execute(streamUri).
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public StreamMetadataTask(Object listener) {
        super(listener, true);
    }

    /** Receives the status, or StreamMetadata.empty() when there is none. */
    public interface Listener {

        void onMetadataReceived(StreamMetadata metadata);
    }
}
