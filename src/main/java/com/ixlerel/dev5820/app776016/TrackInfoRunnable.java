/*
 * Shows track info using only the item's title and description, with artist, album, year and
 * shoutcast left empty. It resets the same outer state that TrackInfoDialogCallback resets when it
 * gets a null track.
 */
package com.ixlerel.dev5820.app776016;

final class TrackInfoRunnable implements Runnable {

    final Audioplayer_1591466978_064577717a outer;

    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1591466978_064577717a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Clearing these marks the lookup as finished before dialog 2 is shown.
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
