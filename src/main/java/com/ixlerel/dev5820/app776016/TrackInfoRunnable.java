package com.ixlerel.dev5820.app776016;

/**
 * Shows track info using only the item's title and description, clearing the other fields.
 */
final class TrackInfoRunnable implements Runnable {

    final Audioplayer_1591466029_48012d26ef outer;

    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1591466029_48012d26ef outer, AudioItem _item) {
        this.outer = outer;
        this.item = _item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1591466029_48012d26ef.access$5300(outer);
        // Here this runs before the fields are filled, while the dialog callback runs it after
        // access$5100.
        Audioplayer_1591466029_48012d26ef.access$5500(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audioplayer_1591466029_48012d26ef.access$5100(outer);

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
