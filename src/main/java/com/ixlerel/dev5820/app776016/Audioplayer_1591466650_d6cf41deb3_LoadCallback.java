/*
 * Callback for one item on Audioplayer_1591466978_064577717a: a result is forwarded with that item
 * to showTrackInfo.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466650_d6cf41deb3_LoadCallback implements PlayerCallback.ErrorCallback {
   final Audioplayer_1591466978_064577717a activity;
   final AudioItem item;

   Audioplayer_1591466650_d6cf41deb3_LoadCallback(Audioplayer_1591466978_064577717a activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String html, int code) {
      // Only error codes -3 and -1 store the html string in lastBadHtml. Other codes are ignored.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(LoadResult result) {
      this.activity.showTrackInfo(this.item, result);
   }
}
