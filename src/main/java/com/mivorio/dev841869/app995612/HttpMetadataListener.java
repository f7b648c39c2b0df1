package com.mivorio.dev841869.app995612;

/**
 * Receives a stream status, or StreamMetadata.empty() when there is none.
 */
public interface HttpMetadataListener {

    void onMetadataUpdated(StreamMetadata metadata);
}
