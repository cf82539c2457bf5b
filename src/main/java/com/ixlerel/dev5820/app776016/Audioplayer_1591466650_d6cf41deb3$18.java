package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466650_d6cf41deb3$18 implements Runnable {
   final Audioplayer_1591466650_d6cf41deb3 this$0;
   final AudioItem val$item;

   Audioplayer_1591466650_d6cf41deb3$18(Audioplayer_1591466650_d6cf41deb3 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   /**
    * Fallback that shows the item's own title and description with every other info field blank.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearPendingTrack();
      // Here the now-playing refresh happens before the info fields are set, unlike the track info
      // callback.
      this.this$0.refreshNowPlaying();
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoShoutcast = "";
      this.this$0.infoDescription = this.val$item.description;
      this.this$0.updateTrackViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
