/*
 * Holds the owning activity and one item, and forwards a metadata download result to showTrackInfo
 * for that item. Errors other than TrackInfoTask.UNPARSABLE_PAGE and NOT_STATUS_PAGE change
 * nothing, and those two store the stream uri in lastBadHtml.
 */
package com.mivorio.dev841869.app995612;

/**
 * Routes one item's metadata download result back to the owning player.
 */
final class Audioplayer_1611630213_cb2f4e1114_StreamInfoListener implements DownloadCallbacks.DownloadListener {
	final Audioplayer_1611630612_e517fa38aa owner;
	final AudioItem item;

	Audioplayer_1611630213_cb2f4e1114_StreamInfoListener(Audioplayer_1611630612_e517fa38aa mp, AudioItem audioitem) {
		owner = mp;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata) {
		owner.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		// Only codes -3 and -1 record the stream uri. Other errors are dropped, and onResult never
		// clears it.
		if (errorCode == TrackInfoTask.UNPARSABLE_PAGE || errorCode == TrackInfoTask.NOT_STATUS_PAGE) {
			owner.lastBadHtml = streamUri;
		}
	}
}
