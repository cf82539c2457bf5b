/*
 * Shows a track's tags once they arrive. It removes dialog 3 and clears infoTask and pendingItem.
 * It then sets the tag fields and the item's title and description before showing dialog 2.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466978_064577717a_TrackInfoDialogCallback
  implements DialogCallback
{
  final Audioplayer_1591466978_064577717a activity;
  final AudioItem item;
  
  Audioplayer_1591466978_064577717a_TrackInfoDialogCallback(Audioplayer_1591466978_064577717a activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // A null TrackInfo means the tags could not be read. Artist, album and year then become empty
    // strings, so none is left null or holding the previous track's value.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
