/*
 * Download listener bound at construction to one activity and one item. onResult hands the
 * metadata, with that item, to showTrackInfo. onError records the stream uri for two error codes
 * and otherwise does nothing.
 */
package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630612_e517fa38aa_StreamInfoListener implements DownloadCallbacks.DownloadListener {
    final Audioplayer_1611630612_e517fa38aa activity;
    final AudioItem item;

    Audioplayer_1611630612_e517fa38aa_StreamInfoListener(Audioplayer_1611630612_e517fa38aa activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only codes -3 and -1 keep the stream uri in lastBadHtml. Other error codes are ignored.
        if (code == TrackInfoTask.UNPARSABLE_PAGE || code == TrackInfoTask.NOT_STATUS_PAGE) {
            this.activity.lastBadHtml = streamUri;
        }

    }
}
