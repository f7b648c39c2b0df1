/*
 * Download listener for one track. A successful result hands the stream metadata and the item
 * given at construction to the player's prepareTrackInfo. An error can record the failing stream
 * URI on the player.
 */
package com.mivorio.dev841869.app995612;

final class PrepareTrackInfoListener implements DownloadCallbacks.DownloadListener {

    private final AudioItem item;
    private final Audioplayer_1611630284_5a7300c912 player;

    PrepareTrackInfoListener(Audioplayer_1611630284_5a7300c912 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {

        this.player.prepareTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only codes -3 and -1 store the stream URI. Any other code leaves lastBadHtml
        // unchanged.
        if (code == TrackInfoTask.UNPARSABLE_PAGE || code == TrackInfoTask.NOT_STATUS_PAGE) {
            player.lastBadHtml = streamUri;
        }
    }
}
