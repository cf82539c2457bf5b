package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1591466793_14d6fc5975 outer;
	
	TrackInfoErrorRunnable(final Audioplayer_1591466793_14d6fc5975 anOuterContext) {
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
