/*
 * Delivers fetched TrackInfo for one item to the outer activity. It closes dialog 3, clears
 * infoTask and pendingItem, copies artist and album from the result, and shows dialog 2 with the
 * scroll offset at 0.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466282_904274629b_TrackInfoDialogCallback
    implements DialogCallback
{

    final Audioplayer_1591466978_064577717a outer;
    final AudioItem item;

    Audioplayer_1591466282_904274629b_TrackInfoDialogCallback(Audioplayer_1591466978_064577717a activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // When trackInfo is null, the three metadata fields are blanked, so the same dialog opens
        // with only the item's title and description.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared; the description always comes from the item, not
        // from trackInfo.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
