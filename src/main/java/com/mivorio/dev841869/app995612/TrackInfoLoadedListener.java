package com.mivorio.dev841869.app995612;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1611630037_a490061035 activity;

    TrackInfoLoadedListener(Audioplayer_1611630037_a490061035 audioplayer,
                            AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is replaced by dialog 2 once the info arrives.
        activity.removeDialog(3);
        Audioplayer_1611630037_a490061035.clearTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audioplayer_1611630037_a490061035.refreshTrackInfoViews(activity);
        activity.trackInfoAvailable = true;
        // The loader is released only after the views have been refreshed from the new values.
        Audioplayer_1611630037_a490061035.releaseTrackInfoLoader(activity);
        activity.showDialog(2);
    }

}
