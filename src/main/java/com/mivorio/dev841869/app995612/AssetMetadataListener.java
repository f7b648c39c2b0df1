/*
 * Callback through which tag reading hands back four text fields of one file.
 */
package com.mivorio.dev841869.app995612;

/**
 * Receives the tags of a file, album before artist; a missing tag is "".
 */
public interface AssetMetadataListener {

    void onMetadataUpdated(String title, String album, String artist, String year);
}
