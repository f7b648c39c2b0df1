/*
 * Relays the outcome of a metadata download to the player that started it. On success it passes
 * the metadata together with the stored item. On failure the user sees nothing from this class,
 * and for two error codes the stream uri is recorded on the player.
 */
package com.mivorio.dev841869.app995612;

/**
 * Metadata download callback bound to one player and item. Results are handed to the player
 * together with that item.
 */
final class Audioplayer_1611630476_49282b80ad_StreamInfoListener implements DownloadCallbacks.DownloadListener {

	final Audioplayer_1611630612_e517fa38aa player;
	final AudioItem item;
	Audioplayer_1611630476_49282b80ad_StreamInfoListener(Audioplayer_1611630612_e517fa38aa audioplayer, AudioItem item) {
		this.player = audioplayer;
		this.item = item;
	}
	@Override
    public final void onResult(StreamMetadata streamMetadata) {
        this.player.showTrackInfo(this.item, streamMetadata);
    }

	@Override
	public final void onError(String streamUri, int errorCode) {

		// keep the stream uri only for error codes -3 and -1
		if (errorCode == TrackInfoTask.UNPARSABLE_PAGE || errorCode == TrackInfoTask.NOT_STATUS_PAGE) {
			// This overwrites any earlier value. Other codes leave lastBadHtml as it was.
			player.lastBadHtml = streamUri;
		}

	}

}
