package com.mivorio.dev841869.app995612;

final class AudioplayerActivity_EmptyTrackInfoRunnable implements Runnable
{
	final Audioplayer_1611630612_e517fa38aa this$0;
	final AudioItem val$item;

	AudioplayerActivity_EmptyTrackInfoRunnable(Audioplayer_1611630612_e517fa38aa activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
