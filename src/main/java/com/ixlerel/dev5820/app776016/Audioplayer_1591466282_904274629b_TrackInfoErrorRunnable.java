package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

/**
 * Failure path: the track info fields are left as they were and dialog 2 is not opened.
 */
final class Audioplayer_1591466282_904274629b_TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1591466978_064577717a outer;

    Audioplayer_1591466282_904274629b_TrackInfoErrorRunnable(Audioplayer_1591466978_064577717a activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen behind the message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
