/*
 * Opens dialog 2 showing only the item's own title and description, with artist, album, year and
 * shoutcast cleared.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466183_6af0b44aec_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1591466978_064577717a activity;
    final AudioItem item;
    
    Audioplayer_1591466183_6af0b44aec_ShowTrackInfoRunnable(final Audioplayer_1591466978_064577717a activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Drops dialog 3 and clears infoTask and pendingItem before setting the fields, then
        // resets the scroll to the top. showingTrackInfo is set before showDialog.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
