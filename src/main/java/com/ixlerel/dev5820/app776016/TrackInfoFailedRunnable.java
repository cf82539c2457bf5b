/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. Unlike
 * TrackInfoRunnable, it leaves infoTask and pendingItem unchanged.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Audioplayer_1591466978_064577717a outer;

    TrackInfoFailedRunnable(Audioplayer_1591466978_064577717a outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
