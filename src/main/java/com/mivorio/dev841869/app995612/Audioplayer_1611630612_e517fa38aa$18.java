package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630612_e517fa38aa$18 implements Runnable {
    final Audioplayer_1611630612_e517fa38aa activity;
    final AudioItem item;

    Audioplayer_1611630612_e517fa38aa$18(Audioplayer_1611630612_e517fa38aa activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1611630612_e517fa38aa.resetTrackInfo(this.activity);
        // The views are refreshed right after the reset, before the new fields are assigned.
        Audioplayer_1611630612_e517fa38aa.updateTrackInfoViews(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audioplayer_1611630612_e517fa38aa.prepareTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
