/*
 * Runnable that shows dialog 2 for an item without fetched metadata. It writes the activity's
 * shared track-info fields after closing dialog 3 and clearing infoTask and pendingItem.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466650_d6cf41deb3_ShowTrackInfoRunnable implements Runnable {
   final Audioplayer_1591466978_064577717a activity;
   final AudioItem item;

   Audioplayer_1591466650_d6cf41deb3_ShowTrackInfoRunnable(Audioplayer_1591466978_064577717a activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.infoTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are set to empty strings, so no field keeps a previous
      // item's value.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
