package com.ixlerel.dev5820.app776016;

/**
 * Shows dialog 2 using only the item's own title and description, with every other field blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1591466793_14d6fc5975 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audioplayer_1591466793_14d6fc5975 anOuterContext, final AudioItem anItem) {
		this.outer = anOuterContext;
		this.item = anItem;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);	
		
		Audioplayer_1591466793_14d6fc5975.clearPendingTrackInfo(this.outer);
		// The pending info is cleared and the load cancelled before the fields are written, so an
		// in-flight result cannot replace them.
		Audioplayer_1591466793_14d6fc5975.cancelTrackInfoLoad(this.outer);
		
		//create a temp track info
		this.outer.trackInfoTitle = this.item.c;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.d;
		
		//show the track info dialog
		Audioplayer_1591466793_14d6fc5975.refreshTrackInfoFields(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
