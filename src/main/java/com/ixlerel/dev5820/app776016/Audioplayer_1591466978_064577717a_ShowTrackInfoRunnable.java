/*
 * Opens the track-info display for an item with no tags. It removes dialog 3, drops the screen's
 * references to the lookup and its item, fills the fields from the item alone, and shows dialog 2.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466978_064577717a_ShowTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1591466978_064577717a activity;
  final AudioItem item;
  
  Audioplayer_1591466978_064577717a_ShowTrackInfoRunnable(Audioplayer_1591466978_064577717a activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  public final void run()
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // This is reset so that the previous track's scroll position does not carry over.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
