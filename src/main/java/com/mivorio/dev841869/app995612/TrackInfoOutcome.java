/*
 * Called by TrackInfoTask with the parsed status; the argument is never null.
 */
package com.mivorio.dev841869.app995612;

/**
 * Receives a stream status, or StreamMetadata.empty() when there is none or the track is a file.
 */
public interface TrackInfoOutcome {

    void trackInfoReady(StreamMetadata metadata);
}
