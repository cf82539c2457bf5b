package com.ixlerel.dev5820.app776016;

/**
 * Shows the track info dialog once details arrive, using blank fields when no details were found.
 */
final class TrackInfoDialogCallback implements DialogCallback
{
	final Audioplayer_1591466556_93bbe19b19 player;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audioplayer_1591466556_93bbe19b19 player, 
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is closed before dialog 2 is shown, so only one of the two is up at a time.
		player.removeDialog(3);
		Audioplayer_1591466556_93bbe19b19.clearTrackInfo(player);
		player.infoTitle = item.title;
		
		if (trackInfo != null)
		{
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoYear = trackInfo.year;
		}
		else
		{
			// Blank strings rather than null so the view shows empty fields instead of stale
			// values.
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		
		player.infoShoutcast = "";
		player.infoDescription = item.description;
		
		Audioplayer_1591466556_93bbe19b19.refreshTrackInfoView(player);
		player.showingTrackInfo = true;
		Audioplayer_1591466556_93bbe19b19.dismissTrackInfoProgress(player);
		player.showDialog(2);
	}
}
