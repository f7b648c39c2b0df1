package com.mivorio.dev841869.app995612;

final class AudioplayerActivity$17 implements TrackInfoListener
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTimeout(this.this$0);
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
		this.this$0.trackInfoGenre = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		AudioplayerActivity.updateTrackInfoDialog(this.this$0);
		// Set after the dialog contents are updated and before dialog 2 is shown.
		this.this$0.trackInfoReady = true;
		AudioplayerActivity.cancelTrackInfoTask(this.this$0);
		this.this$0.showDialog(2);
	}
}
