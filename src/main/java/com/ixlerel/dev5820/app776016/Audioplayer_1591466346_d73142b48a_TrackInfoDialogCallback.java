/*
 * Writes fetched TrackInfo for one AudioItem into the outer player's track-info fields and shows
 * dialog 2. The item supplies the title and description, and trackInfo supplies artist, album and
 * year.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466346_d73142b48a_TrackInfoDialogCallback implements DialogCallback {
    final Audioplayer_1591465920_10f52a863f outer;
    final AudioItem item;

    Audioplayer_1591466346_d73142b48a_TrackInfoDialogCallback(Audioplayer_1591465920_10f52a863f activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks those three fields instead, and the dialog is still shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
