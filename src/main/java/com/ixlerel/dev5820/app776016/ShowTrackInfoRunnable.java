/*
 * Shows track details for one item in the outer activity. It closes dialog 3 and clears the
 * pending task and item, then fills the track info fields from the item, resets scrolling, marks
 * info as showing and opens dialog 2.
 */
package com.ixlerel.dev5820.app776016;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1591465920_10f52a863f outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audioplayer_1591465920_10f52a863f anOuterContext, final AudioItem anItem) {
		this.outer = anOuterContext;
		this.item = anItem;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);	
		
		this.outer.trackInfoTask = null;
		this.outer.trackInfoItem = null;
		
		//create a temp track info
		this.outer.trackInfoTitle = this.item.title;
		// Only title and description come from the item. The other fields are blanked so values
		// from an earlier track are not shown.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		
		//show the track info dialog
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
