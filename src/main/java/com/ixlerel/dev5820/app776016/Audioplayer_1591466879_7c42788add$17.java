package com.ixlerel.dev5820.app776016;

final class ItemTrackInfoCallback implements DialogCallback {
	final Audioplayer_1591466879_7c42788add owner;
	final AudioItem item;

	ItemTrackInfoCallback(Audioplayer_1591466879_7c42788add audioplayer_1591466879_7c42788add,
			final AudioItem audioItem) {
		this.owner = audioplayer_1591466879_7c42788add;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 before dialog 2 is shown with the track details.
		this.owner.removeDialog(3);
		Audioplayer_1591466879_7c42788add.access$5300(this.owner);
		this.owner.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoGenre = trackInfo.genre;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		Audioplayer_1591466879_7c42788add.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audioplayer_1591466879_7c42788add.access$5500(this.owner);
		this.owner.showDialog(2);
	}

}
