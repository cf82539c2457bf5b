/*
 * Closes dialog 3 and clears the player's pending track info request. It then fills the track info
 * fields from the item's own title and description, blanks the other fields, resets scrolling to
 * the top and shows dialog 2.
 */
package com.ixlerel.dev5820.app776016;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audioplayer_1591466085_58c984b033 player;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audioplayer_1591466085_58c984b033 player, 
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		player.removeDialog(3);
		player.trackInfoTask = null;
		player.pendingTrackInfoItem = null;
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		// Set before showDialog, so dialog 2 finds the track info fields already filled.
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
