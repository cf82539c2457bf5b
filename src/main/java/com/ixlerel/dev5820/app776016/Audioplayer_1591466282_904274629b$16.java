package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466282_904274629b$16
    implements PlayerCallback.ErrorCallback
{

    final Audioplayer_1591466978_064577717a outer;
    final AudioItem item;

    Audioplayer_1591466282_904274629b$16(Audioplayer_1591466978_064577717a audioplayer_1591466282_904274629b, AudioItem audioitem)
    {
        outer = audioplayer_1591466282_904274629b;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult pDownloadResult)
    {
        // The finished download result is handed back to the outer screen together with the item
        // this listener was created for.
        outer.showTrackInfo(item, pDownloadResult);
    }

    @Override
    public final void onError(String pErrorMessage, int pErrorCategory)
    {
        // Only error categories -3 and -1 keep their message for the outer screen; all other
        // categories are ignored here.
        if(pErrorCategory == 0xfffffffd || pErrorCategory == 0xffffffff)
            outer.lastBadHtml = pErrorMessage;
    }
}
