/*
 * Picks the task's mode from the listener's runtime type: TrackInfoTask gets true only for a
 * TrackInfoTask.DownloadCallbacks listener.
 */
package com.mivorio.dev841869.app995612;

/**
 * execute(uri): the status of a live stream for a TrackInfoTask.DownloadCallbacks, else the tags
 * of a remote file.
 */
public class HttpMetadataTask extends TrackInfoTask<String> {

    public HttpMetadataTask(Object listener) {
        super(listener, listener instanceof TrackInfoTask.DownloadCallbacks);
    }
}
