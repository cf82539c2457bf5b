package com.ixlerel.dev5820.app776016;

/**
 * Fills the track-info fields from the track info and switches from dialog 3 to dialog 2.
 */
final class Audioplayer_1591466793_14d6fc5975_TrackInfoDialogCallback implements DialogCallback {
	final Audioplayer_1591465920_10f52a863f outer;
	final AudioItem item;
	
	Audioplayer_1591466793_14d6fc5975_TrackInfoDialogCallback(final Audioplayer_1591465920_10f52a863f anOuterContext, final AudioItem anItem) {
		this.outer = anOuterContext;
		this.item = anItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		//cleanup dialog
		this.outer.removeDialog(3);
		// Both lookup fields are released, so the finished task and its item are no longer held.
		this.outer.trackInfoTask = null;
		this.outer.trackInfoItem = null;
		
		//create a temp track info
		this.outer.trackInfoTitle = this.item.title;
		// When there is no result, the fields are blanked rather than left holding values from an
		// earlier track.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Always blanked on both paths, because track info carries no shoutcast value.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		
		//show the track info dialog
		this.outer.trackInfoScrollY = 0;
		// Every field is set before showDialog(2), so dialog 2 shows this item's values.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
