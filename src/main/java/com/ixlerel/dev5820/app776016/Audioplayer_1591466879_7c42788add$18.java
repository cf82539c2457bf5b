package com.ixlerel.dev5820.app776016;

final class ItemTrackInfoRunnable implements Runnable {
	final Audioplayer_1591466879_7c42788add owner;
	final AudioItem item;

	ItemTrackInfoRunnable(Audioplayer_1591466879_7c42788add audioplayer_1591466879_7c42788add,
			final AudioItem audioItem) {
		this.owner = audioplayer_1591466879_7c42788add;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same dialog switch as the callback, but without track info, so only the title and path
		// are shown.
		this.owner.removeDialog(3);
		Audioplayer_1591466879_7c42788add.access$5300(this.owner);
		Audioplayer_1591466879_7c42788add.access$5500(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		Audioplayer_1591466879_7c42788add.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
