/*
 * Called by TrackInfoTask with the retriever's tags, or null when the asset or remote file failed.
 */
package com.mivorio.dev841869.app995612;

/**
 * Receives the tags of a file, or null when they could not be read.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
