/*
 * Called by TrackInfoTask; when a file could not be read, every tag arrives as "".
 */
package com.mivorio.dev841869.app995612;

/**
 * Receives the tags of a file; a missing tag is "".
 */
public interface TrackTagHandler {

    void handleTags(String title, String artist, String album, String year);
}
