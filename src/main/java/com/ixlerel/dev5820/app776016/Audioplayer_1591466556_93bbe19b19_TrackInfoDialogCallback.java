/*
 * Applies fetched TrackInfo for one item to Audioplayer_1591466085_58c984b033. It closes dialog 3,
 * clears trackInfoTask and pendingTrackInfoItem, fills the track-info fields, and shows dialog 2
 * with the scroll offset reset to 0.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466556_93bbe19b19_TrackInfoDialogCallback implements DialogCallback
{
	final Audioplayer_1591466085_58c984b033 player;
	final AudioItem item;
	
	Audioplayer_1591466556_93bbe19b19_TrackInfoDialogCallback(Audioplayer_1591466085_58c984b033 player, 
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		player.removeDialog(3);
		player.trackInfoTask = null;
		player.pendingTrackInfoItem = null;
		player.trackInfoTitle = item.title;
		
		// With null trackInfo, artist, album and year become empty strings, so only the item's
		// title and description carry content.
		if (trackInfo != null)
		{
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		}
		else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
