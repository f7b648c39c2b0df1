/*
 * Reports the outcome of a stream metadata download for one item to the activity. A result goes to
 * showTrackInfo together with the captured item. On error, only TrackInfoTask.UNPARSABLE_PAGE and
 * NOT_STATUS_PAGE overwrite lastBadHtml with the stream uri, and no path in this class resets it.
 */
package com.mivorio.dev841869.app995612;

/**
 * The item is captured at creation, and the callbacks use it, not whatever item is current when
 * they run.
 */
final class Audioplayer_1611630153_bda2bded26_StreamInfoListener implements DownloadCallbacks.DownloadListener
{
    final Audioplayer_1611630612_e517fa38aa activity;
    final AudioItem item;
    
    Audioplayer_1611630153_bda2bded26_StreamInfoListener(final Audioplayer_1611630612_e517fa38aa activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamMetadata streamMetadata) {
        this.activity.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String streamUri, final int code) {
        // Only codes -3 and -1 keep the stream uri in lastBadHtml. Other codes are ignored.
        if (code == TrackInfoTask.UNPARSABLE_PAGE || code == TrackInfoTask.NOT_STATUS_PAGE) {
            this.activity.lastBadHtml = streamUri;
        }
    }
}
