/*
 * All the work is in AudioMetadataTask; this only fixes its parameter to a String url.
 */
package com.mivorio.dev841869.app995612;

/**
 * Reads the tags of a remote file: execute(url).
 */
public class RemoteMetadataTask extends AudioMetadataTask<String> {

    public RemoteMetadataTask(Object listener) {
        super(listener);
    }
}
