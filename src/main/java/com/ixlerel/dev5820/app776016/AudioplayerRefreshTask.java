/*
 * Runnable that applies the same owner update as the null-TrackInfo path of
 * AudioplayerLoadedCallback. It closes dialog 3, clears infoTask and pendingItem, and sets title
 * and description from the item. Then it sets showingTrackInfo and opens dialog 2.
 */
package com.ixlerel.dev5820.app776016;

/**
 * Opens the info dialog with only the title and description, leaving every other field empty.
 */
final class AudioplayerRefreshTask implements Runnable
{
    final AudioItem        audioItem;
    final Audioplayer_1591466978_064577717a    outer;

    AudioplayerRefreshTask(Audioplayer_1591466978_064577717a outer, AudioItem item)
    {
        this.outer = outer;
        audioItem = item;
    }
    
    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, and the pending task and item are cleared
        // first.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
