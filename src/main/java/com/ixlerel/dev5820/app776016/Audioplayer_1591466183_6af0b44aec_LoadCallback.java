/*
 * Receives the outcome of a load for one audio item. A result is passed to the activity's
 * showTrackInfo with the item. An error only stores the given HTML in lastBadHtml when the code is
 * -3 or -1; other codes are ignored.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466183_6af0b44aec_LoadCallback implements PlayerCallback.ErrorCallback {
    final Audioplayer_1591466978_064577717a activity;
    final AudioItem item;
    
    Audioplayer_1591466183_6af0b44aec_LoadCallback(final Audioplayer_1591466978_064577717a activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        activity.showTrackInfo(item, loadResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = lastBadHtml;
        }
    }
}
