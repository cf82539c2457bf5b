package com.ixlerel.dev5820.app776016;

final class ItemTrackInfoRunnable implements Runnable {
	final Audioplayer_1591466978_064577717a owner;
	final AudioItem item;

	ItemTrackInfoRunnable(Audioplayer_1591466978_064577717a owner,
			final AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same dialog switch as the callback, but without track info, so only the title and description
		// are shown.
		this.owner.removeDialog(3);
		// Releases the finished lookup and its item.
		this.owner.infoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// The tag fields are blanked so no earlier item's values show.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The dialog opens scrolled to the top.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
