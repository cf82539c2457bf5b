/*
 * Runnable for a failed track-info request: it closes dialog 3 and shows unable_to_get_track_info
 * as a long Toast, using the player as Context.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class Audioplayer_1591465920_10f52a863f_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591465920_10f52a863f player;

    Audioplayer_1591465920_10f52a863f_TrackInfoErrorRunnable(Audioplayer_1591465920_10f52a863f player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
