/*
 * Puts the player into the track-info state for an item that has no lookup result.
 * DIALOG_GETTING_INFO is removed, trackInfoTask and pendingTrackInfoItem are cleared, and the
 * player's fields are filled before DIALOG_TRACK_INFO is shown. The item's url, not its
 * description, fills trackInfoDescription.
 */
package com.mivorio.dev841869.app995612;

/**
 * Used when no track info is available. It shows the same dialog as the TrackInfoListener, filled
 * only with the item's title and URL, with every other field cleared.
 */
final class Audioplayer_1611630408_175f92c0e1_EmptyTrackInfoRunnable implements Runnable
{
	final Audioplayer_1611630612_e517fa38aa audioplayer;
	final AudioItem item;

	Audioplayer_1611630408_175f92c0e1_EmptyTrackInfoRunnable(Audioplayer_1611630612_e517fa38aa audioplayer, AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
    	audioplayer.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
    	this.audioplayer.trackInfoTask = null;
    	this.audioplayer.pendingTrackInfoItem = null;
    	this.audioplayer.trackInfoTitle = item.title;
    	this.audioplayer.trackInfoArtist = "";
		this.audioplayer.trackInfoAlbum = "";
    	this.audioplayer.trackInfoYear = "";
    	this.audioplayer.trackInfoShoutcast = "";
    	this.audioplayer.trackInfoDescription = item.url;
    	// Zeroed on every display, as in the matching listener.
    	this.audioplayer.trackInfoScrollY = 0;
    	this.audioplayer.showingTrackInfo = true;
    	this.audioplayer.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
	}
}
