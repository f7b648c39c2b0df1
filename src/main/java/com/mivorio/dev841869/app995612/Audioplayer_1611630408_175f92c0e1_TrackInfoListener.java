/*
 * Completes a track-info lookup for one item on the player. It removes DIALOG_GETTING_INFO and
 * clears trackInfoTask. It copies artist, album and year from the TrackInfo when present and puts
 * the item's url into trackInfoDescription. After setting showingTrackInfo and clearing
 * pendingTrackInfoItem, it requests DIALOG_TRACK_INFO, so the dialog reads this item's values.
 */
package com.mivorio.dev841869.app995612;

/**
 * Fills the player's info fields for one item once its track info arrives, then shows dialog 2.
 */
final class Audioplayer_1611630408_175f92c0e1_TrackInfoListener implements TrackInfoListener
{
	final Audioplayer_1611630612_e517fa38aa audioplayer;
	final AudioItem item;

	Audioplayer_1611630408_175f92c0e1_TrackInfoListener(Audioplayer_1611630612_e517fa38aa audioplayer, AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
    	audioplayer.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
    	this.audioplayer.trackInfoTask = null;
    	this.audioplayer.trackInfoTitle = item.title;
    	// Without track info, artist, album and year are blanked, so nothing from a previously
    	// shown track is left behind.
    	if (trackInfo != null)
    	{
        	this.audioplayer.trackInfoArtist = trackInfo.artist;
        	this.audioplayer.trackInfoAlbum = trackInfo.album;
        	this.audioplayer.trackInfoYear = trackInfo.year;
    	}
    	else 
    	{
    		this.audioplayer.trackInfoArtist = "";
    		this.audioplayer.trackInfoAlbum = "";
        	this.audioplayer.trackInfoYear = "";
    	}
    	// The title and URL always come from the item, and the comment is always empty.
    	this.audioplayer.trackInfoShoutcast = "";
    	this.audioplayer.trackInfoDescription = item.url;
    	// Zeroed for every new display, matching the empty-info runnable.
    	this.audioplayer.trackInfoScrollY = 0;
    	this.audioplayer.showingTrackInfo = true;
    	// Cleared after showingTrackInfo here, while the empty-info runnable clears it first. Both
    	// finish before showDialog.
    	this.audioplayer.pendingTrackInfoItem = null;
    	this.audioplayer.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
	}
}
