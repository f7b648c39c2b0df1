package com.mivorio.dev841869.app995612;

/**
 * Passes stream metadata for val$item on to the activity.
 */
final class AudioplayerActivity_StreamInfoListener implements DownloadCallbacks.DownloadListener
{
	final Audioplayer_1611630612_e517fa38aa this$0;
	final AudioItem val$item;

	AudioplayerActivity_StreamInfoListener(Audioplayer_1611630612_e517fa38aa activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata)
	{
		this.this$0.showTrackInfo(this.val$item, metadata);
	}

	@Override
	public final void onError(String message, int what)
	{
		// Only codes -3 and -1 store the message as the stream error. Other codes are dropped.
		if (what == -3 || what == -1)
		{
			this.this$0.lastBadHtml = message;
		}
	}
}
