package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class Audioplayer_1591466650_d6cf41deb3_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1591466978_064577717a this$0;

   Audioplayer_1591466650_d6cf41deb3_TrackInfoErrorRunnable(Audioplayer_1591466978_064577717a activity) {
      this.this$0 = activity;
   }

   /**
    * Closes dialog 3 and shows a long toast.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
