package com.ixlerel.dev5820.app776016;

/**
 * Handles page loads for one track, passing the result to the activity's track info loader.
 */
final class Audioplayer_1591466650_d6cf41deb3$16 implements PlayerCallback.ErrorCallback {
   final Audioplayer_1591466978_064577717a this$0;
   final AudioItem val$item;

   Audioplayer_1591466650_d6cf41deb3$16(Audioplayer_1591466978_064577717a activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML; other error codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(LoadResult result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }
}
