package com.mivorio.dev841869.app995612;

/**
 * Used when no track info is available. It shows the same dialog as the TrackInfoListener, filled
 * only with the item's title and URL, with every other field cleared.
 */
final class Audioplayer_1611630408_175f92c0e1$18 implements Runnable
{
	final Audioplayer_1611630408_175f92c0e1 audioplayer;
	final AudioItem item;

	Audioplayer_1611630408_175f92c0e1$18(Audioplayer_1611630408_175f92c0e1 audioplayer, AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
    	audioplayer.removeDialog(3);
    	Audioplayer_1611630408_175f92c0e1.access$5300(this.audioplayer);
    	Audioplayer_1611630408_175f92c0e1.access$5500(this.audioplayer);
    	this.audioplayer.infoTitle = item.title;
    	this.audioplayer.infoArtist = "";
		this.audioplayer.infoAlbum = "";
    	this.audioplayer.infoYear = "";
    	this.audioplayer.infoComment = "";
    	this.audioplayer.infoUrl = item.url;
    	Audioplayer_1611630408_175f92c0e1.access$5100(this.audioplayer);
    	this.audioplayer.showingTrackInfo = true;
    	this.audioplayer.showDialog(2);
	}
}
