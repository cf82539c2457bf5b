package com.ixlerel.dev5820.app776016;

/**
 * Shows the info dialog with just the item's own title and description, all other fields blanked.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	final Audioplayer_1591466556_93bbe19b19 player;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audioplayer_1591466556_93bbe19b19 player, 
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		player.removeDialog(3);
		Audioplayer_1591466556_93bbe19b19.clearTrackInfo(player);
		Audioplayer_1591466556_93bbe19b19.dismissTrackInfoProgress(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoShoutcast = "";
		player.infoDescription = item.description;
		Audioplayer_1591466556_93bbe19b19.refreshTrackInfoView(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
