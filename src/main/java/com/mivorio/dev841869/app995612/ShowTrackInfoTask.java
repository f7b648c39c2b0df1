package com.mivorio.dev841869.app995612;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audioplayer_1611630037_a490061035 activity;

    ShowTrackInfoTask(final Audioplayer_1611630037_a490061035 audioplayer,
                      final AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the dialog without loaded info. Artist, album, year and comment are cleared so
        // values from an earlier track cannot remain.
        activity.removeDialog(3);
        Audioplayer_1611630037_a490061035.clearTrackInfoDialog(activity);
        Audioplayer_1611630037_a490061035.releaseTrackInfoLoader(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audioplayer_1611630037_a490061035.refreshTrackInfoViews(activity);
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }
}
