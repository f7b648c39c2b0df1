package com.mivorio.dev841869.app995612;

/**
 * Passes stream metadata for val$item on to the activity.
 */
final class AudioplayerActivity$16 implements MetadataDownloader.DownloadListener
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		AudioplayerActivity.applyStreamMetadata(this.this$0, this.val$item, metadata);
	}

	@Override
	public final void onMessage(String message, int what)
	{
		// Only codes -3 and -1 store the message as the stream error. Other codes are dropped.
		if (what == -3 || what == -1)
		{
			this.this$0.streamErrorMessage = message;
		}
	}
}
