package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466282_904274629b$18
    implements Runnable
{

    final Audioplayer_1591466282_904274629b outer;
    final AudioItem item;

    Audioplayer_1591466282_904274629b$18(Audioplayer_1591466282_904274629b audioplayer_1591466282_904274629b, AudioItem audioitem)
    {
        outer = audioplayer_1591466282_904274629b;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Used when track info is unavailable: only the title and description from the item are
        // shown, and every tag field is blanked before dialog 2 opens.
        outer.removeDialog(3);
        Audioplayer_1591466282_904274629b.access$5300(outer);
        Audioplayer_1591466282_904274629b.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1591466282_904274629b.access$5100(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
