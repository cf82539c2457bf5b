/*
 * Removes the activity's dialog 3 and shows a long toast built from the unable_to_get_track_info
 * string resource.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class Audioplayer_1591466183_6af0b44aec_ToastRunnable implements Runnable {
    final Audioplayer_1591466978_064577717a activity;
    
    Audioplayer_1591466183_6af0b44aec_ToastRunnable(final Audioplayer_1591466978_064577717a activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
