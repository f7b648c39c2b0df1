/*
 * Forwards a stream-metadata result for one AudioItem to the activity's showTrackInfo. On error,
 * it records the stream URI in lastBadHtml when the code marks an unparsable or non-status page.
 */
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
        // The item captured at construction is paired with the metadata, so each listener serves
        // exactly one track.
        activity
                .showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String streamUri, final int code) {
        // Only result codes -3 and -1 record the stream URI as failed. Any other code leaves
        // lastBadHtml unchanged.
        if (code == TrackInfoTask.UNPARSABLE_PAGE || code == TrackInfoTask.NOT_STATUS_PAGE)
            activity.lastBadHtml = streamUri;
    }

}
