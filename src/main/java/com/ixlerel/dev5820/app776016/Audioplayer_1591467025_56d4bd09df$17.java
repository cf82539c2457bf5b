package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591467025_56d4bd09df$17 implements TrackInfoCallback {
	final Audioplayer_1591467025_56d4bd09df owner;
	final AudioItem item;

	Audioplayer_1591467025_56d4bd09df$17(Audioplayer_1591467025_56d4bd09df owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1591467025_56d4bd09df.clearTrackInfo(owner);
		// Set after clearTrackInfo, since clearing first would otherwise wipe these fields.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        Audioplayer_1591467025_56d4bd09df.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1591467025_56d4bd09df.dismissTrackInfoProgress(owner);
        owner.showDialog(2);
	}
}
