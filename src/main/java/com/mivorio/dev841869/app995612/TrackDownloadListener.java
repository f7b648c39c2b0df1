package com.mivorio.dev841869.app995612;

final class TrackDownloadListener implements DownloadCallbacks.DownloadListener {
    final AudioItem item;
    final Audioplayer_1611630612_e517fa38aa activity;

    TrackDownloadListener(
            final Audioplayer_1611630612_e517fa38aa audioplayer,
            final AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(final StreamMetadata metadata) {
        activity
                .showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String trackfilename, final int downloadresultno) {
        // Only result codes -3 and -1 record the filename as failed. Any other code leaves
        // lastBadHtml unchanged.
        if (downloadresultno == -3 || downloadresultno == -1)
            activity.lastBadHtml = trackfilename;
    }

}
