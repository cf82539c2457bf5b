package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466650_d6cf41deb3_ShowTrackInfoRunnable implements Runnable {
   final Audioplayer_1591466978_064577717a this$0;
   final AudioItem val$item;

   Audioplayer_1591466650_d6cf41deb3_ShowTrackInfoRunnable(Audioplayer_1591466978_064577717a activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   /**
    * Fallback that shows the item's own title and description with every other info field blank.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
