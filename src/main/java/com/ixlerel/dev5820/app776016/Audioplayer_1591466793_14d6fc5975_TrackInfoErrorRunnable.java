/*
 * Runs on behalf of the outer activity when track info cannot be fetched: it removes the dialog
 * with id 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class Audioplayer_1591466793_14d6fc5975_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1591465920_10f52a863f outer;
	
	Audioplayer_1591466793_14d6fc5975_TrackInfoErrorRunnable(final Audioplayer_1591465920_10f52a863f anOuterContext) {
		this.outer = anOuterContext;
	}
	
	@Override
	public final void run() {
		//remove the dialog
		this.outer.removeDialog(3);
		
		//show a toast
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
