package com.mivorio.dev841869.app995612;

final class TrackDownloadListener implements StreamMetadataFetcher.DownloadListener {
    final AudioItem item;
    final Audioplayer_1611630037_a490061035 activity;

    TrackDownloadListener(
            final Audioplayer_1611630037_a490061035 audioplayer,
            final AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata) {
        Audioplayer_1611630037_a490061035
                .handleStreamMetadata(activity, item, metadata);
    }

    @Override
    public final void onDownloadResult(final String trackfilename, final int downloadresultno) {
        // Only result codes -3 and -1 record the filename as failed. Any other code leaves
        // failedTrackFilename unchanged.
        if (downloadresultno == -3 || downloadresultno == -1)
            activity.failedTrackFilename = trackfilename;
    }

}
