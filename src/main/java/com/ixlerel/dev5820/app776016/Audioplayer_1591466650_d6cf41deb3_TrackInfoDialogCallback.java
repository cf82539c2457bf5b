package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466650_d6cf41deb3_TrackInfoDialogCallback implements DialogCallback {
   final Audioplayer_1591466978_064577717a this$0;
   final AudioItem val$item;

   Audioplayer_1591466650_d6cf41deb3_TrackInfoDialogCallback(Audioplayer_1591466978_064577717a activity, AudioItem item) {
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
      this.this$0.infoTask = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Always cleared here, since this path gives no stream metadata.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
