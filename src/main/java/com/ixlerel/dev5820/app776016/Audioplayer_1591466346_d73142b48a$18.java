package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466346_d73142b48a$18 implements Runnable {
    final Audioplayer_1591466346_d73142b48a outer;
    final AudioItem item;

    Audioplayer_1591466346_d73142b48a$18(Audioplayer_1591466346_d73142b48a activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissProgress();
        // Fallback that shows only title and URL; here the dialog is reset before the fields are
        // filled.
        outer.resetInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.formatTrackInfo();
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
