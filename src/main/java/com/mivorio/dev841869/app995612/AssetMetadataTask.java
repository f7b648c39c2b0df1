/*
 * Fixes the tag reader's input to an asset file descriptor; the constructor only forwards the
 * listener to AudioMetadataTask.
 */
package com.mivorio.dev841869.app995612;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled asset: execute(getAssets().openFd(path)). The descriptor is closed.
 */
public class AssetMetadataTask extends AudioMetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Object listener) {
        super(listener);
    }
}
