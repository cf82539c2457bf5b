/*
 * Runnable for a failed track-info request: it removes dialog 3 and shows the
 * unable_to_get_track_info text as a long Toast, with the activity as the Context.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class Audioplayer_1591465307_092efb5caa_TrackInfoErrorRunnable implements  Runnable {

    final Audioplayer_1591466978_064577717a activity;

    Audioplayer_1591465307_092efb5caa_TrackInfoErrorRunnable(final Audioplayer_1591466978_064577717a activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
