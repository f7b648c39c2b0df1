/*
 * Forwards the outcome of one stream metadata download to the activity. A result goes to
 * showTrackInfo with the item captured at construction, and two error codes leave the stream uri
 * in lastBadHtml.
 */
package com.mivorio.dev841869.app995612;

/**
 * Passes stream metadata for the item on to the activity.
 */
final class AudioplayerActivity_StreamInfoListener implements DownloadCallbacks.DownloadListener
{
	final Audioplayer_1611630612_e517fa38aa activity;
	final AudioItem item;

	AudioplayerActivity_StreamInfoListener(Audioplayer_1611630612_e517fa38aa activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata)
	{
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String streamUri, int code)
	{
		// Only codes -3 and -1 store the stream uri as the stream error. Other codes are dropped.
		if (code == TrackInfoTask.UNPARSABLE_PAGE || code == TrackInfoTask.NOT_STATUS_PAGE)
		{
			this.activity.lastBadHtml = streamUri;
		}
	}
}
