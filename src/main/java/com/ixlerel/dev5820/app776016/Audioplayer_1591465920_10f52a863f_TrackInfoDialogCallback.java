/*
 * Applies fetched TrackInfo for one AudioItem to the player's shared track-info fields, then shows
 * dialog 2. Title and description always come from the item, and the other metadata comes from
 * trackInfo when it is present.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591465920_10f52a863f_TrackInfoDialogCallback implements DialogCallback {
    final Audioplayer_1591465920_10f52a863f player;
    private final AudioItem item;

    Audioplayer_1591465920_10f52a863f_TrackInfoDialogCallback(Audioplayer_1591465920_10f52a863f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.trackInfoTask = null;
        this.player.trackInfoItem = null;
        this.player.trackInfoTitle = this.item.title;
        // With a null trackInfo, artist, album and year become empty strings, as in the
        // no-metadata runnable, so the dialog still opens.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
