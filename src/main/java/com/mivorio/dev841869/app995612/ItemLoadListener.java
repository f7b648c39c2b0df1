package com.mivorio.dev841869.app995612;

final class ItemLoadListener implements DownloadCallbacks.DownloadListener {
    final Audioplayer_1611630736_d81ce3dfc3 player;

    final AudioItem item;

    ItemLoadListener(Audioplayer_1611630736_d81ce3dfc3 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only codes -3 and -1 keep the stream URI on the player; any other code drops it.
        if (code == TrackInfoTask.UNPARSABLE_PAGE || code == TrackInfoTask.NOT_STATUS_PAGE)
            player.lastBadHtml = streamUri;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        this.player.showTrackInfo(this.item, result);
    }
}
