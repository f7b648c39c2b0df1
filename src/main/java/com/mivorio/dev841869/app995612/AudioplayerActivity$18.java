package com.mivorio.dev841869.app995612;

final class AudioplayerActivity$18 implements Runnable
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTimeout(this.this$0);
		AudioplayerActivity.cancelTrackInfoTask(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoGenre = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		AudioplayerActivity.updateTrackInfoDialog(this.this$0);
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
