/*
 * Callback that closes dialog 3 and clears the owner's infoTask and pendingItem. It then copies
 * the item's title and description and the TrackInfo's artist, album and genre into the owner's
 * track info fields. Last, it marks the info as showing and opens dialog 2.
 */
package com.ixlerel.dev5820.app776016;

/**
 * Fills the track info fields from the track info that was read, then opens the info dialog.
 */
final class AudioplayerLoadedCallback implements DialogCallback
{
    final AudioItem        audioItem;
    final Audioplayer_1591466978_064577717a    outer;

    AudioplayerLoadedCallback(Audioplayer_1591466978_064577717a outer, AudioItem item)
    {
        this.outer = outer;
        audioItem = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = audioItem.title;
        // A null TrackInfo blanks artist, album and year, so values from a track shown earlier are
        // not carried over.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.genre;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        // Resets the stored scroll offset so the new content does not start at an earlier track's
        // position.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
