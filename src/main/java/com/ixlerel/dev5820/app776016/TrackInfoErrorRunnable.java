/*
 * Closes dialog 3 on the player and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1591466085_58c984b033 player;
	
	TrackInfoErrorRunnable(Audioplayer_1591466085_58c984b033 player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
