/*
 * Runnable run when track info cannot be fetched. It shows R.string.unable_to_get_track_info as a
 * long Toast, with the player as Context.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class Audioplayer_1591466346_d73142b48a_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591465920_10f52a863f outer;

    Audioplayer_1591466346_d73142b48a_TrackInfoErrorRunnable(Audioplayer_1591465920_10f52a863f activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Only the progress dialog 3 is removed; no other dialog is shown.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
