package com.mivorio.dev841869.app995612;

final class AudioplayerActivity_TrackInfoListener implements TrackInfoListener
{
	final Audioplayer_1611630612_e517fa38aa this$0;
	final AudioItem val$item;

	AudioplayerActivity_TrackInfoListener(Audioplayer_1611630612_e517fa38aa activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// Set after the scroll position is reset and before dialog 2 is shown.
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
