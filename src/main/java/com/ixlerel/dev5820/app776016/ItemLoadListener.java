/*
 * Forwards a load result for one audio item to the player's track info display and keeps the
 * message of selected errors.
 */
package com.ixlerel.dev5820.app776016;

final class ItemLoadListener implements PlayerCallback.ErrorCallback {
    final Audioplayer_1591466085_58c984b033 audioplayer;
    final AudioItem item;

    ItemLoadListener(Audioplayer_1591466085_58c984b033 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.audioplayer.showTrackInfo(this.item, result);
    }

    /**
     * Other codes are ignored, and the earlier lastBadHtml value stays in place.
     */
    @Override
    public final void onError(String message, int code) {
        // Only these two error codes carry content worth keeping
        if (-3 == code || -1 == code) {
            this.audioplayer.lastBadHtml = message;
        }
    }
}
