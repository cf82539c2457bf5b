/*
 * Handles fetched TrackInfo for one item on Audioplayer_1591466730_b07a40a5d9. It closes dialog 3,
 * clears currentTask and pendingTrackItem, and shows dialog 2 with the scroll offset reset to 0.
 */
package com.ixlerel.dev5820.app776016;

/**
 * Resets user interface data, then fills the track information in the GUI.
 */
final class Audioplayer_1591466730_b07a40a5d9_TrackInfoDialogCallback implements DialogCallback {
    final Audioplayer_1591466730_b07a40a5d9 player;
    final AudioItem item;

    Audioplayer_1591466730_b07a40a5d9_TrackInfoDialogCallback(final Audioplayer_1591466730_b07a40a5d9 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);

        player.currentTask = null;
        player.pendingTrackItem = null;

        player.trackInfoTitle = item.title;

        // A null info leaves artist, album and year as empty strings, and the title and
        // description still come from the item.
        if (info != null) {
            player.trackInfoArtist = info.artist;
            player.trackInfoAlbum = info.album;
            player.trackInfoYear = info.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }

        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;

        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
