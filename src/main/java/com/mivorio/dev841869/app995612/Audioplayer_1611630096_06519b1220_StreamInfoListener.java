/*
 * Sends a stream metadata download for one item back to the activity. onResult hands the metadata
 * to showStreamInfo. onError writes lastBadHtml only for TrackInfoTask.UNPARSABLE_PAGE and
 * NOT_STATUS_PAGE, and nothing here clears it, so it holds the latest such uri.
 */
package com.mivorio.dev841869.app995612;

@SuppressWarnings("all")
final class Audioplayer_1611630096_06519b1220_StreamInfoListener
    implements DownloadCallbacks.DownloadListener
{

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        // The metadata is passed straight on together with the item captured at construction.
        activity.showStreamInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUri, int code)
    {
        // Only codes -3 and -1 keep the stream uri. Every other code is ignored.
        if (code == TrackInfoTask.UNPARSABLE_PAGE || code == TrackInfoTask.NOT_STATUS_PAGE)
        {
            activity.lastBadHtml = streamUri;
        }
    }

    final Audioplayer_1611630096_06519b1220 activity;
    private final AudioItem item;

    Audioplayer_1611630096_06519b1220_StreamInfoListener(Audioplayer_1611630096_06519b1220 outer, AudioItem item)
    {
        activity = outer;
        this.item = item;
    }
}
