package com.mivorio.dev841869.app995612;

/**
 * Fills the player's info fields for one item once its track info arrives, then shows dialog 2.
 */
final class Audioplayer_1611630408_175f92c0e1$17 implements TrackInfoListener
{
	final Audioplayer_1611630408_175f92c0e1 audioplayer;
	final AudioItem item;

	Audioplayer_1611630408_175f92c0e1$17(Audioplayer_1611630408_175f92c0e1 audioplayer, AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
    	audioplayer.removeDialog(3);
    	Audioplayer_1611630408_175f92c0e1.access$5300(this.audioplayer);
    	this.audioplayer.infoTitle = item.title;
    	// Without track info, artist, album and year are blanked, so nothing from a previously
    	// shown track is left behind.
    	if (trackInfo != null)
    	{
        	this.audioplayer.infoArtist = trackInfo.artist;
        	this.audioplayer.infoAlbum = trackInfo.album;
        	this.audioplayer.infoYear = trackInfo.year;
    	}
    	else 
    	{
    		this.audioplayer.infoArtist = "";
    		this.audioplayer.infoAlbum = "";
        	this.audioplayer.infoYear = "";
    	}
    	// The title and URL always come from the item, and the comment is always empty.
    	this.audioplayer.infoComment = "";
    	this.audioplayer.infoUrl = item.url;
    	Audioplayer_1611630408_175f92c0e1.access$5100(this.audioplayer);
    	this.audioplayer.showingTrackInfo = true;
    	Audioplayer_1611630408_175f92c0e1.access$5500(this.audioplayer);
    	this.audioplayer.showDialog(2);
	}
}
