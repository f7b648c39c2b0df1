/*
 * Forwards a finished metadata download to showTrackInfo together with the stored item. On failure
 * it changes nothing but lastBadHtml, and only for two codes.
 */
package com.mivorio.dev841869.app995612;

/**
 * Download listener tied to one item; it hands stream metadata for that item to the outer
 * instance.
 */
final class Audioplayer_1619841735_64829febd9_StreamInfoListener
implements DownloadCallbacks.DownloadListener {
    final AudioItem item;
    /**
     * The activity that receives both the result and any stored stream uri.
     */
    final Audioplayer_1611630612_e517fa38aa activity;

    Audioplayer_1619841735_64829febd9_StreamInfoListener(Audioplayer_1611630612_e517fa38aa activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        // The metadata is passed on as received, with no null check here.
        this.activity.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only codes -3 and -1 keep the stream uri in lastBadHtml; any other error is ignored
        // here.
        if (code == TrackInfoTask.UNPARSABLE_PAGE || code == TrackInfoTask.NOT_STATUS_PAGE) {
            this.activity.lastBadHtml = streamUri;
        }
    }
}
