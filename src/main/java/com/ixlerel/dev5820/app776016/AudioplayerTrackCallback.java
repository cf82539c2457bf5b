package com.ixlerel.dev5820.app776016;

/**
 * Load callback for a single track that hands the result back to the owning player.
 */
final class AudioplayerTrackCallback implements PlayerCallback.ErrorCallback
{
    final AudioItem        audioItem;
    final Audioplayer_1591466978_064577717a    outer;

    AudioplayerTrackCallback(Audioplayer_1591466978_064577717a outer, AudioItem item)
    {
        this.outer = outer;
        audioItem = item;
    }
    
    @Override
    public final void onResult(LoadResult result)
    {
        outer.showTrackInfo(audioItem, result);
    }
    
    @Override
    public final void onError(String error, int code)
    {
        // Only the error codes -3 and -1 are recorded; other codes are ignored.
        if (code == -3 || code == -1)
            outer.lastBadHtml = error;
    }
}
