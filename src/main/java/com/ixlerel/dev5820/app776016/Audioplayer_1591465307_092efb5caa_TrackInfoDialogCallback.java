package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591465307_092efb5caa_TrackInfoDialogCallback implements  DialogCallback {

    final AudioItem val$a;

    final Audioplayer_1591466978_064577717a this$0;

    Audioplayer_1591465307_092efb5caa_TrackInfoDialogCallback(final Audioplayer_1591466978_064577717a this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    /**
     * Runs once the track metadata lookup has finished. Dialog 3 is removed first, then dialog 2
     * is shown with the new values.
     */
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null trackInfo blanks album, artist and genre, so values from a previous track never
        // show.
        if (trackInfo != null) {
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoYear = trackInfo.genre;
        } else {
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoYear = "";
        }
        // The comment is always empty. Title and location always come from the item, not from
        // trackInfo.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        // This is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
