package com.mivorio.dev841869.app995612;

final class ItemLoadListener implements DownloadCallbacks.DownloadListener {
    final Audioplayer_1611630736_d81ce3dfc3 player;

    final AudioItem item;

    ItemLoadListener(Audioplayer_1611630736_d81ce3dfc3 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onError(String html, int title) {
        // Only codes -3 and -1 keep the message HTML on the player; any other code drops it.
        if (title == -3 || title == -1)
            player.lastBadHtml = html;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        this.player.showTrackInfo(this.item, result);
    }
}
