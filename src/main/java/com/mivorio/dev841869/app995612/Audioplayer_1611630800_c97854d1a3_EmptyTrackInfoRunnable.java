/*
 * Runnable for an item that has no tag info. It removes dialog 3, drops the player's metadataTask
 * and pendingItem, fills the track info fields from the item with the rest left blank, and shows
 * dialog 2. Unlike the matching listener, it clears pendingItem before filling the fields.
 */
package com.mivorio.dev841869.app995612;

	final class Audioplayer_1611630800_c97854d1a3_EmptyTrackInfoRunnable implements Runnable {
		final Audioplayer_1611630800_c97854d1a3 player;
		final AudioItem item;
		
		Audioplayer_1611630800_c97854d1a3_EmptyTrackInfoRunnable(final Audioplayer_1611630800_c97854d1a3 player,
				final AudioItem item) {
			this.player = player;
			this.item = item;
		}
		
		@Override
		public final void run() {
			// Dialog 3 shows progress while loading info, dialog 2 shows the track info.
			player.removeDialog(3);
			
			// Used when no tag info is available. Only title and description come from the item,
			// and every other field is blank.
			player.metadataTask = null;
			player.pendingItem = null;
			player.trackInfoTitle = item.title;
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
			player.trackInfoShoutcast = "";
			
			player.trackInfoDescription = item.description;
			
			// The scroll is reset to the top for the new item.
			player.trackInfoScrollY = 0;
			player.showingTrackInfo = true;
			// showingTrackInfo is set before the dialog is shown.
			player.showDialog(2);
		}
	}
