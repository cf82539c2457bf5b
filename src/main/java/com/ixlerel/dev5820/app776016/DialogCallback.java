package com.ixlerel.dev5820.app776016;

/** Gets a track's tags for the track-info dialog; null when they could not be read. */
public interface DialogCallback {
    /**
     * Must handle null: the implementations then blank artist, album and year.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
