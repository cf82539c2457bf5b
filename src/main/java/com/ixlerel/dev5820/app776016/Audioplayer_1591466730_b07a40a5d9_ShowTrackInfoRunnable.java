/*
 * Runnable that shows one item in dialog 2 on Audioplayer_1591466730_b07a40a5d9 when no metadata
 * is used, writing the player's shared track-info fields directly.
 */
package com.ixlerel.dev5820.app776016;

/**
 * Resets user interface data, then fills the GUI with the item's own information only.
 */
final class Audioplayer_1591466730_b07a40a5d9_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1591466730_b07a40a5d9 player;
    final AudioItem item;

    Audioplayer_1591466730_b07a40a5d9_ShowTrackInfoRunnable(final Audioplayer_1591466730_b07a40a5d9 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);

        player.currentTask = null;
        player.pendingTrackItem = null;

        player.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, so every display field is
        // overwritten and none keeps a previous item's value.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;

        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
