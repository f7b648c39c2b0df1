/*
 * Completes a tag lookup for one item. It removes dialog 3, drops metadataTask, fills the player's
 * track info fields from the item and the tag, and shows dialog 2. pendingItem is cleared last,
 * after showingTrackInfo is set and just before the dialog opens.
 */
package com.mivorio.dev841869.app995612;

	final class Audioplayer_1611630800_c97854d1a3_TrackInfoListener implements TrackInfoListener {
		final Audioplayer_1611630800_c97854d1a3 player;
		final AudioItem item;
		
		Audioplayer_1611630800_c97854d1a3_TrackInfoListener(final Audioplayer_1611630800_c97854d1a3 player,
				final AudioItem item) {
			this.player = player;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo tag) {
			// Dialog 3 shows progress while loading info, dialog 2 shows the track info.
			player.removeDialog(3);
			
			// The task is dropped, then values are filled from the item and tag before showDialog(2), so the
			// dialog shows this item.
			player.metadataTask = null;
			player.trackInfoTitle = item.title;
			
			if(tag != null) {
				player.trackInfoArtist = tag.artist;
				player.trackInfoAlbum = tag.album;
				player.trackInfoYear = tag.year;
			} else {
				// With no tag, artist, album and year become empty strings, not null.
				player.trackInfoArtist = player.trackInfoAlbum = player.trackInfoYear = "";
			}
			
			// Always blank on this path, whether or not a tag was found.
			player.trackInfoShoutcast = "";
			
			// The description always comes from the item, never from the tag.
			player.trackInfoDescription = item.description;
			
			// Each item's info opens scrolled to the top.
			player.trackInfoScrollY = 0;
			player.showingTrackInfo = true;
			player.pendingItem = null;
			player.showDialog(2);
		}
	}
