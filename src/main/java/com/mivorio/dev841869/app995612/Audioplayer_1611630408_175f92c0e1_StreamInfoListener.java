/*
 * Sends a metadata download for one AudioItem back to the player. onResult calls showTrackInfo
 * with the stored item and the metadata. onError writes the stream uri to lastBadHtml for
 * TrackInfoTask.UNPARSABLE_PAGE or NOT_STATUS_PAGE, where it stays until the next such error.
 */
package com.mivorio.dev841869.app995612;

/**
 * Download listener for one AudioItem. It passes metadata on to the player and records some
 * errors.
 */
final class Audioplayer_1611630408_175f92c0e1_StreamInfoListener implements DownloadCallbacks.DownloadListener
{
	final Audioplayer_1611630612_e517fa38aa audioplayer;
	final AudioItem item;

	Audioplayer_1611630408_175f92c0e1_StreamInfoListener(Audioplayer_1611630612_e517fa38aa audioplayer, AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(
		 final StreamMetadata streamMetadata)
	{
		this.audioplayer.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(
		final String streamUri, final int statusCode)
	{
		// Only status codes -3 and -1 update lastBadHtml. Other errors are dropped.
		if (statusCode == TrackInfoTask.UNPARSABLE_PAGE || statusCode == TrackInfoTask.NOT_STATUS_PAGE ) {
			audioplayer.lastBadHtml = streamUri;
		}
	}
}
