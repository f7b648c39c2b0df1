/*
 * Download callback that carries one item. A result goes to the activity's showTrackInfo with that
 * item. An error can only update lastBadHtml and never touches the dialogs or the track info
 * fields.
 */
package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630548_68efce177a_StreamInfoListener implements DownloadCallbacks.DownloadListener {
	
    Audioplayer_1611630548_68efce177a_StreamInfoListener(final Audioplayer_1611630612_e517fa38aa outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/* Passes the fetched stream metadata on to the activity */
	@Override
	public final void onResult(StreamMetadata result) {
		outer.showTrackInfo(item,result);
	}
	
	@Override
	public final void onError(String streamUri, int code) {
		// Only codes -3 and -1 store the stream uri for the activity; any other error code is
		// ignored.
		switch (code) {
		case TrackInfoTask.UNPARSABLE_PAGE:
		case TrackInfoTask.NOT_STATUS_PAGE:
			outer.lastBadHtml = streamUri;
			break;
		}
	}

	/**
	 * Both references are fixed at construction, so a listener always reports for the item it was
	 * made with.
	 */
	private final Audioplayer_1611630612_e517fa38aa outer;
	private final AudioItem item;
}
