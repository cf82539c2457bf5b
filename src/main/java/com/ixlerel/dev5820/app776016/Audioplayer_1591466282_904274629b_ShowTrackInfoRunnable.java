/*
 * Runnable that presents an item in dialog 2 without fetched metadata, filling the outer
 * activity's track-info fields itself.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466282_904274629b_ShowTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1591466978_064577717a outer;
    final AudioItem item;

    Audioplayer_1591466282_904274629b_ShowTrackInfoRunnable(Audioplayer_1591466978_064577717a activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 goes first. Then infoTask and pendingItem are nulled, and every display field
        // is rewritten before showDialog(2), with blanks where metadata would be.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
