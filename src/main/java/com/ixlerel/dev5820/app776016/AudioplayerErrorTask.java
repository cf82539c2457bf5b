/*
 * Runnable that dismisses the owner's dialog with id 3 and then shows the unable_to_get_track_info
 * string as a long toast on the owner.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class AudioplayerErrorTask implements Runnable
{
    final Audioplayer_1591466978_064577717a outer;


    AudioplayerErrorTask(Audioplayer_1591466978_064577717a outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
