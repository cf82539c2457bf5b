package com.ixlerel.dev5820.app776016;

/**
 * Fills the track-info fields from the download result and switches from dialog 3 to dialog 2.
 */
final class TrackInfoDialogCallback implements DialogCallback {
	final Audioplayer_1591466793_14d6fc5975 outer;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Audioplayer_1591466793_14d6fc5975 anOuterContext, final AudioItem anItem) {
		this.outer = anOuterContext;
		this.item = anItem;
	}

	@Override
	public final void onResult(final TrackInfo trackInfo) {
		//cleanup dialog
		this.outer.removeDialog(3);
		Audioplayer_1591466793_14d6fc5975.clearPendingTrackInfo(this.outer);
		
		//create a temp track info
		this.outer.trackInfoTitle = this.item.c;
		// When there is no result, the fields are blanked rather than left holding values from an
		// earlier track.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.c;
			this.outer.trackInfoAlbum = trackInfo.d;
			this.outer.trackInfoYear = trackInfo.e;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.d;
		
		//show the track info dialog
		Audioplayer_1591466793_14d6fc5975.refreshTrackInfoFields(this.outer);
		this.outer.showingTrackInfo = true;
		// Any load still running is cancelled before dialog 2 is shown, so a late result cannot
		// overwrite these fields.
		Audioplayer_1591466793_14d6fc5975.cancelTrackInfoLoad(this.outer);
		this.outer.showDialog(2);
	}
}
