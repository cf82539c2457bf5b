/*
 * Handles the result of a track info lookup for one item. It removes dialog 3, clears the outer
 * object's pending lookup, fills the outer track info fields from the item and the result, and
 * shows dialog 2.
 */
package com.ixlerel.dev5820.app776016;

final class TrackInfoDialogCallback implements DialogCallback {

    final Audioplayer_1591466978_064577717a outer;

    final AudioItem item;

    TrackInfoDialogCallback(Audioplayer_1591466978_064577717a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;

        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year with empty strings rather than null, so they
        // match the other empty fields.
        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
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
