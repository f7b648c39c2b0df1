/*
 * Implemented by a caller of TrackInfoTask in stream mode. handleMetadata always follows, with
 * StreamMetadata.empty() after any failure.
 */
package com.mivorio.dev841869.app995612;

/**
 * Receives a stream status. handleBadHtml() comes first when the server gave no status page.
 */
public interface TrackInfoHandler {

    void handleBadHtml();

    void handleMetadata(StreamMetadata metadata);
}
