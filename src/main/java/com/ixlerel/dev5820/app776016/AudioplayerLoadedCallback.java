package com.ixlerel.dev5820.app776016;

/**
 * Fills the tag editor fields from the track info that was read, then opens the editor dialog.
 */
final class AudioplayerLoadedCallback implements TrackInfoCallback
{
    final AudioItem        audioItem;
    final Audioplayer_1591465782_4099ecc146    outer;

    AudioplayerLoadedCallback(Audioplayer_1591465782_4099ecc146 outer, AudioItem item)
    {
        this.outer = outer;
        audioItem = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Closes dialog 3 and cancels the pending error task, so the error toast does not appear
        // after the info has arrived.
        outer.removeDialog(3);
        outer.cancelErrorTask();
        outer.tagTitle = audioItem.title;
        if (trackInfo != null)
        {
            outer.tagArtist = trackInfo.artist;
            outer.tagAlbum = trackInfo.album;
            outer.tagGenre = trackInfo.genre;
        }
        else
        {
            outer.tagArtist = "";
            outer.tagAlbum = "";
            outer.tagGenre = "";
        }
        outer.tagComment = "";
        outer.tagPath = audioItem.path;
        outer.reloadTrackTags();
        outer.editingTags = true;
        outer.stopPlaybackCallback();
        outer.showDialog(2);
    }
}
