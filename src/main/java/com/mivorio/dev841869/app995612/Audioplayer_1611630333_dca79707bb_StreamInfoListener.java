/*
 * Carries one stream metadata download back to the owner activity. onResult calls showTrackInfo
 * with the item captured at construction. In onError the switch default drops the error, while
 * TrackInfoTask.UNPARSABLE_PAGE and NOT_STATUS_PAGE share one case that stores the stream uri in
 * lastBad7Html.
 */
package com.mivorio.dev841869.app995612;

/**
 * Holds the owner and the item so the download result can be sent back to them.
 */
final class Audioplayer_1611630333_dca79707bb_StreamInfoListener implements DownloadCallbacks.DownloadListener {
    Audioplayer_1611630333_dca79707bb_StreamInfoListener(Audioplayer_1611630333_dca79707bb activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUri, int errorCode)
    {
        // Only codes -3 and -1 keep the stream uri in lastBad7Html. All other codes are
        // ignored.
        switch(errorCode){
            default:
                break;

            case TrackInfoTask.UNPARSABLE_PAGE: 
            case TrackInfoTask.NOT_STATUS_PAGE: 
                owner.lastBad7Html = streamUri;
                break;
        }
    }

    final Audioplayer_1611630333_dca79707bb owner;
    final AudioItem item;
}
