package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466346_d73142b48a$17 implements DialogCallback {
    final Audioplayer_1591466346_d73142b48a outer;
    final AudioItem item;

    Audioplayer_1591466346_d73142b48a$17(Audioplayer_1591466346_d73142b48a activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and progress dismissed before the info dialog is opened.
        outer.removeDialog(3);
        outer.dismissProgress();
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.formatTrackInfo();
        outer.showTrackInfo = true;
        // Resets the info dialog after the fields are set and before dialog 2 is shown.
        outer.resetInfoDialog();
        outer.showDialog(2);
    }
}
