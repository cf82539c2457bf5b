/*
 * Handles fetched TrackInfo for one item. It closes dialog 3, clears infoTask and pendingItem,
 * copies artist, album and year when info exists, and shows dialog 2 with the scroll offset at 0.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466650_d6cf41deb3_TrackInfoDialogCallback implements DialogCallback {
   final Audioplayer_1591466978_064577717a activity;
   final AudioItem item;

   Audioplayer_1591466650_d6cf41deb3_TrackInfoDialogCallback(Audioplayer_1591466978_064577717a activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.infoTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // Null info blanks the three metadata fields, so the dialog still opens with the item's
      // title and description.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
