/*
 * Receives the result of a track info request for one audio item and hands it to the player for
 * display. On error, only response codes -3 and -1 keep the returned HTML in player.lastBadHtml,
 * and any other code is ignored.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466556_93bbe19b19_TrackInfoLoadListener implements PlayerCallback.ErrorCallback
{
	final AudioItem item;
	final Audioplayer_1591466085_58c984b033 player;
	
	Audioplayer_1591466556_93bbe19b19_TrackInfoLoadListener(Audioplayer_1591466085_58c984b033 player, 
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int responseCode)
	{
		if (responseCode == -3 || responseCode == -1)
			player.lastBadHtml = html;
	}
}
