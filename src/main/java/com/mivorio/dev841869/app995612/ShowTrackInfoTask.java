/*
 * Runnable that closes the getting-info dialog and opens the track-info dialog for one AudioItem,
 * using only the item's title and description. It clears artist, album, year and the Shoutcast
 * field, along with the activity's pending task and item.
 */
package com.mivorio.dev841869.app995612;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audioplayer_1611630612_e517fa38aa activity;

    ShowTrackInfoTask(final Audioplayer_1611630612_e517fa38aa audioplayer,
                      final AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
    }
}
