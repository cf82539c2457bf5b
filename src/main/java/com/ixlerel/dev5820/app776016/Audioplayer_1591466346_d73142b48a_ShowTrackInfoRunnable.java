/*
 * Runnable that shows dialog 2 for one item with no fetched metadata, after closing dialog 3 and
 * clearing trackInfoTask and trackInfoItem.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466346_d73142b48a_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1591465920_10f52a863f outer;
    final AudioItem item;

    Audioplayer_1591466346_d73142b48a_ShowTrackInfoRunnable(Audioplayer_1591465920_10f52a863f activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // The four metadata fields are set to empty strings, so each display field is overwritten
        // for this item.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
