/*
 * Download listener for one item on the player. A successful download is handed to showTrackInfo.
 * A failure can only change lastBadHtml, never the dialogs or the track info fields.
 */
package com.mivorio.dev841869.app995612;

	final class Audioplayer_1611630800_c97854d1a3_StreamInfoListener implements DownloadCallbacks.DownloadListener {
		/**
		 * Holds the player for the lifetime of this listener; both fields are final.
		 */
		final Audioplayer_1611630800_c97854d1a3 player;
		final AudioItem item;
		
		Audioplayer_1611630800_c97854d1a3_StreamInfoListener(final Audioplayer_1611630800_c97854d1a3 player,
				final AudioItem item) {
			this.player = player;
			this.item = item;
		}
		
		@Override
		public final void onResult(final StreamMetadata metadata) {
			// Passes along the item captured at construction so the handler knows which item the
			// metadata belongs to.
			player.showTrackInfo(item, metadata);
		}
		
		@Override
		public final void onError(final String streamUri, final int resultCode) {
			// Only result codes -3 and -1 keep the stream uri; any other code leaves lastBadHtml
			// unchanged.
			if(resultCode == TrackInfoTask.UNPARSABLE_PAGE
					|| resultCode == TrackInfoTask.NOT_STATUS_PAGE) {
				player.lastBadHtml = streamUri;
			}
		}
	}
