package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591465307_092efb5caa$18 implements  Runnable {

    final AudioItem val$a;

    final Audioplayer_1591465307_092efb5caa this$0;

    Audioplayer_1591465307_092efb5caa$18(final Audioplayer_1591465307_092efb5caa this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    /**
     * This is the path without metadata: it shows the same dialog with only the title and location
     * filled.
     */
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1591465307_092efb5caa.access$5300(this.this$0);
        Audioplayer_1591465307_092efb5caa.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // The fields are blanked so the previous track's metadata is not shown.
        this.this$0.infoAlbum = "";
        this.this$0.infoArtist = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$a.location;
        Audioplayer_1591465307_092efb5caa.access$5100(this.this$0);
        // This is set before the dialog is shown, as in the callback that has metadata.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
