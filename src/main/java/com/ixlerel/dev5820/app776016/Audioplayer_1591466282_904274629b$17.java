package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466282_904274629b$17
    implements TrackInfoCallback
{

    final Audioplayer_1591466282_904274629b outer;
    final AudioItem item;

    Audioplayer_1591466282_904274629b$17(Audioplayer_1591466282_904274629b audioplayer_1591466282_904274629b, AudioItem audioitem)
    {
        outer = audioplayer_1591466282_904274629b;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the info dialog 2 is shown. A null trackInfo clears artist,
        // album and genre to empty strings so that no values from an earlier track remain.
        outer.removeDialog(3);
        Audioplayer_1591466282_904274629b.access$5300(outer);
        outer.infoTitle = item.title;
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is always cleared, while the description always comes from the item, not
        // from trackInfo.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1591466282_904274629b.access$5100(outer);
        outer.showTrackInfo = true;
        Audioplayer_1591466282_904274629b.access$5500(outer);
        outer.showDialog(2);
    }
}
