package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466650_d6cf41deb3$17 implements DialogCallback {
   final Audioplayer_1591466650_d6cf41deb3 this$0;
   final AudioItem val$item;

   Audioplayer_1591466650_d6cf41deb3$17(Audioplayer_1591466650_d6cf41deb3 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   /**
    * Dialog 3 is closed and info dialog 2 shown; with no track info, artist, album and year are
    * shown as blank.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.clearPendingTrack();
      this.this$0.infoTitle = this.val$item.title;
      if(info != null) {
         this.this$0.infoArtist = info.artist;
         this.this$0.infoAlbum = info.album;
         this.this$0.infoYear = info.year;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
      }

      // Always cleared here, since this path gives no stream metadata.
      this.this$0.infoShoutcast = "";
      this.this$0.infoDescription = this.val$item.description;
      this.this$0.updateTrackViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.refreshNowPlaying();
      this.this$0.showDialog(2);
   }
}
