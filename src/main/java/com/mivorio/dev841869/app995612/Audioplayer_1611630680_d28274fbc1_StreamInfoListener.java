/*
 * Relays the outcome of a stream metadata download to the activity. Success calls showTrackInfo
 * with the stored item. Failure only records the stream uri in lastBadHtml, and only for two error
 * codes. Neither path touches the dialogs or the track info fields directly.
 */
package com.mivorio.dev841869.app995612;

/**
 * Bound to one item, so fetched metadata is applied to that item even if playback has moved on.
 */
final class Audioplayer_1611630680_d28274fbc1_StreamInfoListener implements DownloadCallbacks.DownloadListener {
    /**
     * The activity that receives both the metadata and lastBadHtml.
     */
    final Audioplayer_1611630680_d28274fbc1 activity;
    /**
     * The item this listener was created for; it is never reassigned.
     */
    final AudioItem item;

    Audioplayer_1611630680_d28274fbc1_StreamInfoListener(Audioplayer_1611630680_d28274fbc1 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    /**
     * Called when the stream metadata has been fetched.
     *
     * @param metadata   The retrieved metadata.
     */
    @Override
    public final void onResult(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Called when fetching the metadata failed.
     *
     * @param streamUri     The uri of the stream the information was being fetched from.
     * @param responseCode  The error code.
     */
    @Override
    public final void onError(String streamUri, int responseCode) {
        // Remember the stream uri only for the error codes -3 and -1.
        if ((responseCode == TrackInfoTask.UNPARSABLE_PAGE) || (responseCode == TrackInfoTask.NOT_STATUS_PAGE)) {
            // Only these two codes overwrite lastBadHtml; any other failure leaves its previous
            // value in place.
            activity.lastBadHtml = streamUri;
        }
    }
}
