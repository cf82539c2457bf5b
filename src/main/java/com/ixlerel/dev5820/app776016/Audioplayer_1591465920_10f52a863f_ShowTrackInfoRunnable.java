/*
 * Runnable that opens dialog 2 for an item with no fetched metadata. It first closes dialog 3 and
 * clears the player's trackInfoTask and trackInfoItem.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591465920_10f52a863f_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1591465920_10f52a863f player;
    private final AudioItem item;

    Audioplayer_1591465920_10f52a863f_ShowTrackInfoRunnable(Audioplayer_1591465920_10f52a863f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.trackInfoTask = null;
        this.player.trackInfoItem = null;
        this.player.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast become empty strings, so no value from a previously
        // shown item is left behind.
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
