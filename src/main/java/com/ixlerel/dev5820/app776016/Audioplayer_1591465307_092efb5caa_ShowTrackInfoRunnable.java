/*
 * Runnable that shows dialog 2 for one item without fetched metadata. Before that, it resets the
 * activity's shared track-info state.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591465307_092efb5caa_ShowTrackInfoRunnable implements  Runnable {

    final AudioItem item;

    final Audioplayer_1591466978_064577717a activity;

    Audioplayer_1591465307_092efb5caa_ShowTrackInfoRunnable(final Audioplayer_1591466978_064577717a activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The path without metadata: it shows the same dialog with only the title and description
     * filled.
     */
    @Override
    public void run() {
        // Dialog 3 is removed first. Clearing infoTask and pendingItem leaves the activity holding
        // no request reference for this item.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings, not null, replace album, artist, year and shoutcast, so no value from an
        // earlier item is left.
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every field, including the scroll offset, is assigned before showDialog(2) is requested.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
