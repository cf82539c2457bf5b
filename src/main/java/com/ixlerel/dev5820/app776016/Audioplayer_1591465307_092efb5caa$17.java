package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591465307_092efb5caa$17 implements  DialogCallback {

    final AudioItem val$a;

    final Audioplayer_1591465307_092efb5caa this$0;

    Audioplayer_1591465307_092efb5caa$17(final Audioplayer_1591465307_092efb5caa this$0, final AudioItem val$a) {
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
        Audioplayer_1591465307_092efb5caa.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // A null trackInfo blanks album, artist and genre, so values from a previous track never
        // show.
        if (trackInfo != null) {
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoAlbum = "";
            this.this$0.infoArtist = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always empty. Title and location always come from the item, not from
        // trackInfo.
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$a.location;
        Audioplayer_1591465307_092efb5caa.access$5100(this.this$0);
        // This is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        Audioplayer_1591465307_092efb5caa.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
