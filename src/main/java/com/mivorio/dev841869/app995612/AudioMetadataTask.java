/*
 * Base for file tag readers: it passes the listener to TrackInfoTask with false as second
 * argument, subclasses choose the input type P, and DownloadCallbacks gives the shape of a result
 * listener.
 */
package com.mivorio.dev841869.app995612;

/**
 * Reads the tags of a file.
 */
public abstract class AudioMetadataTask<P> extends TrackInfoTask<P> {

    AudioMetadataTask(Object listener) {
        super(listener, false);
    }

    /** Receives the tags, or onErrorDownloadingAudioMetadata() when the file can't be read. */
    public interface DownloadCallbacks {

        void onDownloadedAudioMetadata(TrackInfo metadata);

        void onErrorDownloadingAudioMetadata();
    }
}
