package com.ixlerel.dev5820.app776016;

/**
 * Opens the tag editor with only the title and path, leaving every other tag empty.
 */
final class AudioplayerRefreshTask implements Runnable
{
    final AudioItem        audioItem;
    final Audioplayer_1591465782_4099ecc146    outer;

    AudioplayerRefreshTask(Audioplayer_1591465782_4099ecc146 outer, AudioItem item)
    {
        this.outer = outer;
        audioItem = item;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.cancelErrorTask();
        // Playback callbacks are stopped before the fields change, while the loaded callback does
        // this after the fields are set.
        outer.stopPlaybackCallback();
        outer.tagTitle = audioItem.title;
        outer.tagArtist = "";
        outer.tagAlbum = "";
        outer.tagGenre = "";
        outer.tagComment = "";
        outer.tagPath = audioItem.path;
        outer.reloadTrackTags();
        outer.editingTags = true;
        outer.showDialog(2);
    }

}
