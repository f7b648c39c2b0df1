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
	public final void onError(String message, int what)
	{
		// Only codes -3 and -1 store the message as the stream error. Other codes are dropped.
		if (what == -3 || what == -1)
		{
			this.activity.lastBadHtml = message;
		}
	}
}
