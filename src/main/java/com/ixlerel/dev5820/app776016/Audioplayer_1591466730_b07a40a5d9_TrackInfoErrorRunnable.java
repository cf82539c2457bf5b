package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

/**
 * Closes the loading dialog and notifies the user that track information could not be retrieved.
 */
final class Audioplayer_1591466730_b07a40a5d9_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591466730_b07a40a5d9 player;

    Audioplayer_1591466730_b07a40a5d9_TrackInfoErrorRunnable(final Audioplayer_1591466730_b07a40a5d9 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Closes the dialog with id 3 before the toast so it is not left open after the lookup has
        // failed.
        player.removeDialog(3);

        // Unlike the success paths, this clears neither currentTask nor pendingTrackItem and opens
        // no dialog.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
