/*
 * Failure path for a track-info request on Audioplayer_1591466978_064577717a. It uses the activity
 * as the Context for the unable_to_get_track_info text and writes none of the activity's fields.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class Audioplayer_1591466650_d6cf41deb3_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1591466978_064577717a activity;

   Audioplayer_1591466650_d6cf41deb3_TrackInfoErrorRunnable(Audioplayer_1591466978_064577717a activity) {
      this.activity = activity;
   }

   /**
    * Closes dialog 3 and shows a long toast.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
