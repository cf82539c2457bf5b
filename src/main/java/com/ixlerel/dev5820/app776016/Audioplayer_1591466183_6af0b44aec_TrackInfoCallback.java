package com.ixlerel.dev5820.app776016;

/**
 * Fills the outer activity's track-info fields from the fetched info and shows dialog 2 in place
 * of dialog 3.
 */
final class Audioplayer_1591466183_6af0b44aec_TrackInfoCallback implements DialogCallback {
    final Audioplayer_1591466978_064577717a this$0;
    final AudioItem val$item;
    
    Audioplayer_1591466183_6af0b44aec_TrackInfoCallback(final Audioplayer_1591466978_064577717a this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Without info, artist, album and year are blanked so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
