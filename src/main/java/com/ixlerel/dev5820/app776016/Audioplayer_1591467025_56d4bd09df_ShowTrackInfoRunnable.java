/*
 * Opens the track-info display on the Audioplayer_1591465920_10f52a863f screen for an item whose
 * tags are not shown. Dialog 3 is removed and trackInfoTask and trackInfoItem are cleared. The
 * fields come from the item alone, and dialog 2 is shown.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591467025_56d4bd09df_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1591465920_10f52a863f owner;
	final AudioItem item;

	Audioplayer_1591467025_56d4bd09df_ShowTrackInfoRunnable(Audioplayer_1591465920_10f52a863f owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
