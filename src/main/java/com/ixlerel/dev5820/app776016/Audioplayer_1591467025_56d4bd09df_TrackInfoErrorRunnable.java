/*
 * After a failed lookup, removes dialog 3 from the Audioplayer_1591465920_10f52a863f screen and
 * shows a long toast with unable_to_get_track_info.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class Audioplayer_1591467025_56d4bd09df_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1591465920_10f52a863f owner;

	Audioplayer_1591467025_56d4bd09df_TrackInfoErrorRunnable(Audioplayer_1591465920_10f52a863f owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
