/*
 * A Runnable that closes the owner's dialog 3 and then shows the unable_to_get_track_info message
 * as a long toast, with the owner as the toast's context.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class Audioplayer_1591466879_7c42788add_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1591466978_064577717a owner;

	Audioplayer_1591466879_7c42788add_TrackInfoErrorRunnable(Audioplayer_1591466978_064577717a owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3 first, then shows the error.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
