/*
 * Receives track info for one audio item, clears the owner's pending request state, fills the
 * owner's track-info fields and switches from dialog 3 to dialog 2.
 */
package com.ixlerel.dev5820.app776016;

final class ItemTrackInfoCallback implements DialogCallback {
	final Audioplayer_1591466978_064577717a owner;
	final AudioItem item;

	ItemTrackInfoCallback(Audioplayer_1591466978_064577717a owner,
			final AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left as empty
		// strings.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.genre;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The scroll position is reset, so each new item's info starts at the top.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
