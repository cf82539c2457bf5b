/*
 * Handles a failed track info request by removing dialog 3 and showing a long toast.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audioplayer_1591466085_58c984b033 audioplayer;

    TrackInfoFailureRunnable(Audioplayer_1591466085_58c984b033 audioplayer) {
        this.audioplayer = audioplayer;
    }

    /**
     * Whoever posts this Runnable picks the thread, and the dialog and Toast calls need the UI
     * thread.
     */
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
