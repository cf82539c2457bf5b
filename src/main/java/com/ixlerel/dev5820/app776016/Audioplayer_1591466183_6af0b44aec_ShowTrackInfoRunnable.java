package com.ixlerel.dev5820.app776016;

/**
 * Shows track info using only the item's title and description, clearing all other fields.
 */
final class Audioplayer_1591466183_6af0b44aec_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1591466978_064577717a this$0;
    final AudioItem val$item;
    
    Audioplayer_1591466183_6af0b44aec_ShowTrackInfoRunnable(final Audioplayer_1591466978_064577717a this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
