package com.mivorio.dev841869.app995612;

/**
 * Routes one item's metadata download result back to the owning player.
 */
final class Audioplayer_1611630213_cb2f4e1114$16 implements StreamMetadataDownloader.DownloadListener {
	final Audioplayer_1611630213_cb2f4e1114 owner;
	final AudioItem item;

	Audioplayer_1611630213_cb2f4e1114$16(Audioplayer_1611630213_cb2f4e1114 mp, AudioItem audioitem) {
		owner = mp;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata streammetadata) {
		Audioplayer_1611630213_cb2f4e1114.access$3300(owner, item, streammetadata);
	}

	@Override
	public final void onError(String errorString, int errorCode) {
		// Only codes -3 and -1 record a message. Other errors are dropped, and onLoaded never
		// clears it.
		if (errorCode == -3 || errorCode == -1) {
			owner.streamErrorMessage = errorString;
		}
	}
}
