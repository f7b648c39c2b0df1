package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630548_68efce177a$17 implements TrackInfoListener {
	Audioplayer_1611630548_68efce177a$17(final Audioplayer_1611630548_68efce177a outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/* Callback with the info received about a music track */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 before filling the fields that dialog 2 shows.
		outer.removeDialog(3);
		// Clear Dialog2 fields, switch to Dialog2

		Audioplayer_1611630548_68efce177a.access$5300(outer);
		outer.trackTitle = item.title;
		// Without track info, artist, album and artwork become empty strings, so the dialog fields
		// are never null.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackArtworkUrl = trackInfo.artworkUrl;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackArtworkUrl = "";
		}

		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1611630548_68efce177a.access$5100(outer);
		// The flag is set before dialog 2 is shown.
		outer.trackInfoReceived = true;
		Audioplayer_1611630548_68efce177a.access$5500(outer);
		outer.showDialog(2); // and show Dialog2
	}

	private final Audioplayer_1611630548_68efce177a outer;
	private final AudioItem item;
}
