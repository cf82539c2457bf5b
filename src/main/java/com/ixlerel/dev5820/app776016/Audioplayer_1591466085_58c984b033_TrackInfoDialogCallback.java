/*
 * Receives the result of a track info lookup for one audio item, fills the player's track info
 * fields from it, and shows the info dialog.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466085_58c984b033_TrackInfoDialogCallback implements DialogCallback {
    final Audioplayer_1591466085_58c984b033 audioplayer;
    final AudioItem item;

    Audioplayer_1591466085_58c984b033_TrackInfoDialogCallback(Audioplayer_1591466085_58c984b033 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    /**
     * Clears the pending task and item and removes dialog 3 before showing dialog 2. A null
     * TrackInfo blanks artist, album and year, while title and description always come from the
     * item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        this.audioplayer.trackInfoTask = null;
        this.audioplayer.pendingTrackInfoItem = null;
        this.audioplayer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audioplayer.trackInfoArtist = trackInfo.artist;
            this.audioplayer.trackInfoAlbum = trackInfo.album;
            this.audioplayer.trackInfoYear = trackInfo.year;
        } else {
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every path, so no value from an earlier track carries
        // over.
        this.audioplayer.trackInfoShoutcast = "";
        this.audioplayer.trackInfoDescription = this.item.description;
        this.audioplayer.trackInfoScrollY = 0;
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);
    }
}
