/*
 * Shows the track info dialog for one item using only the item's own title and description, with
 * artist, album, year and shoutcast left blank.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466085_58c984b033_TrackInfoRunnable implements Runnable {
    final Audioplayer_1591466085_58c984b033 audioplayer;
    final AudioItem item;

    Audioplayer_1591466085_58c984b033_TrackInfoRunnable(Audioplayer_1591466085_58c984b033 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    /**
     * Sets the same player fields as the dialog callback does for a null TrackInfo: it clears the
     * pending task and item, resets the scroll position to 0, and then shows dialog 2.
     */
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        this.audioplayer.trackInfoTask = null;
        this.audioplayer.pendingTrackInfoItem = null;
        this.audioplayer.trackInfoTitle = this.item.title;
        this.audioplayer.trackInfoArtist = "";
        this.audioplayer.trackInfoAlbum = "";
        this.audioplayer.trackInfoYear = "";
        this.audioplayer.trackInfoShoutcast = "";
        this.audioplayer.trackInfoDescription = this.item.description;
        this.audioplayer.trackInfoScrollY = 0;
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);
    }
}
