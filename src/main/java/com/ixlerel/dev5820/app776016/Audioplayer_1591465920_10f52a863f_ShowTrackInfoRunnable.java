package com.ixlerel.dev5820.app776016;

/**
 * Fallback that shows dialog 2 with only the item's title and description and blank metadata.
 */
final class Audioplayer_1591465920_10f52a863f_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1591465920_10f52a863f this$0;
    private final AudioItem item;

    Audioplayer_1591465920_10f52a863f_ShowTrackInfoRunnable(Audioplayer_1591465920_10f52a863f player, AudioItem item) {
        this.this$0 = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
