/*
 * Handles fetched TrackInfo for one AudioItem. It closes dialog 3, drops the activity's infoTask
 * and pendingItem references, copies the metadata into the activity's track-info fields, and shows
 * dialog 2 with the scroll offset back at 0.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591465307_092efb5caa_TrackInfoDialogCallback implements  DialogCallback {

    final AudioItem item;

    final Audioplayer_1591466978_064577717a activity;

    Audioplayer_1591465307_092efb5caa_TrackInfoDialogCallback(final Audioplayer_1591466978_064577717a activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo is treated like the no-metadata runnable: the three metadata fields
        // become empty strings, and the dialog still opens with the title and description.
        if (trackInfo != null) {
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoYear = trackInfo.genre;
        } else {
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always empty. Title and description come from the item, not from
        // trackInfo.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
