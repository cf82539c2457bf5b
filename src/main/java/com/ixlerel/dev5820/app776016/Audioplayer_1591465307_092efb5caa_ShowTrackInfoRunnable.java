package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591465307_092efb5caa_ShowTrackInfoRunnable implements  Runnable {

    final AudioItem val$a;

    final Audioplayer_1591466978_064577717a this$0;

    Audioplayer_1591465307_092efb5caa_ShowTrackInfoRunnable(final Audioplayer_1591466978_064577717a this$0, final AudioItem val$a) {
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
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        // The fields are blanked so the previous track's metadata is not shown.
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        // This is set before the dialog is shown, as in the callback that has metadata.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
