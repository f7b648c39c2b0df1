/*
 * Turns the lookup result for one item into the activity's track-info display. It closes
 * DIALOG_GETTING_INFO and clears trackInfoTask. It then copies the title and description from the
 * item and the artist, album and year from the result before showing DIALOG_TRACK_INFO.
 */
package com.mivorio.dev841869.app995612;

final class AudioplayerActivity_TrackInfoListener implements TrackInfoListener
{
	final Audioplayer_1611630612_e517fa38aa activity;
	final AudioItem item;

	AudioplayerActivity_TrackInfoListener(Audioplayer_1611630612_e517fa38aa activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, and the three fields become empty strings rather
		// than null.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		// Set after the scroll position is reset and before dialog 2 is shown.
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackInfoItem = null;
		this.activity.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
	}
}
