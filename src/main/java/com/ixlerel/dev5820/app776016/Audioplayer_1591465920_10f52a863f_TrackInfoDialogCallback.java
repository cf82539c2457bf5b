package com.ixlerel.dev5820.app776016;

/**
 * Runs when track info arrives for an item: swaps dialog 3 for dialog 2 showing the item's
 * details.
 */
final class Audioplayer_1591465920_10f52a863f_TrackInfoDialogCallback implements DialogCallback {
    final Audioplayer_1591465920_10f52a863f this$0;
    private final AudioItem item;

    Audioplayer_1591465920_10f52a863f_TrackInfoDialogCallback(Audioplayer_1591465920_10f52a863f player, AudioItem item) {
        this.this$0 = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year shown blank.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for plain items.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
