/*
 * Finishes a track info lookup for one item. It closes the getting-info dialog, clears the task,
 * fills the activity's track info fields from the item and the fetched info, then shows the track
 * info dialog. Every field is set before showDialog is called.
 */
package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630548_68efce177a_TrackInfoListener implements TrackInfoListener {
	Audioplayer_1611630548_68efce177a_TrackInfoListener(final Audioplayer_1611630612_e517fa38aa outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/* Callback with the info received about a music track */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 before filling the fields that dialog 2 shows.
		outer.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		// Clear Dialog2 fields, switch to Dialog2

		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// Without track info, artist, album and artwork become empty strings, so the dialog fields
		// are never null.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.artworkUrl;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Cleared on every call, whether or not info came back.
		outer.trackInfoShoutcast = "";
		// The description always comes from the item, never from the fetched info.
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is shown.
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
	}

	private final Audioplayer_1611630612_e517fa38aa outer;
	private final AudioItem item;
}
