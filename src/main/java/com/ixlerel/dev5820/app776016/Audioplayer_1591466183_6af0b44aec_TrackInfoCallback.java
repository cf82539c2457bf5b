/*
 * Handles a track info lookup result by setting the activity's fields and opening dialog 2. It
 * differs from ShowTrackInfoRunnable only in taking artist, album and year from trackInfo when one
 * is given.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466183_6af0b44aec_TrackInfoCallback implements DialogCallback {
    final Audioplayer_1591466978_064577717a activity;
    final AudioItem item;
    
    Audioplayer_1591466183_6af0b44aec_TrackInfoCallback(final Audioplayer_1591466978_064577717a activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3, infoTask and pendingItem are cleared first, so no lookup stays recorded as
        // pending once the dialog opens.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo falls back to empty strings, which gives the same display as
        // ShowTrackInfoRunnable. The title and description always come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
