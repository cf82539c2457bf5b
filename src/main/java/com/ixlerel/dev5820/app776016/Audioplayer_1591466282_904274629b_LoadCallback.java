package com.ixlerel.dev5820.app776016;

/**
 * Bound to one screen and one item at construction. A result always goes to showTrackInfo with
 * that item; an error never does.
 */
final class Audioplayer_1591466282_904274629b_LoadCallback
    implements PlayerCallback.ErrorCallback
{

    final Audioplayer_1591466978_064577717a outer;
    final AudioItem item;

    Audioplayer_1591466282_904274629b_LoadCallback(Audioplayer_1591466978_064577717a activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // The load result is handed back to the outer screen together with the item
        // this listener was created for.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only error categories -3 and -1 keep their message for the outer screen; all other
        // categories are ignored here.
        if(code == -3 || code == -1)
            outer.lastBadHtml = message;
    }
}
