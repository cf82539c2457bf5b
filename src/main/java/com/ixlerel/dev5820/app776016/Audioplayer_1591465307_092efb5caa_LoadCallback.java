/*
 * Callback tied to one AudioItem and one Audioplayer_1591466978_064577717a activity. A load result
 * is passed back to the activity, while an error can only update the activity's lastBadHtml field.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591465307_092efb5caa_LoadCallback implements  PlayerCallback.ErrorCallback {

    final AudioItem item;

    final Audioplayer_1591466978_064577717a activity;

    Audioplayer_1591465307_092efb5caa_LoadCallback(final Audioplayer_1591466978_064577717a activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onError(final String message, final int code) {
        // Only codes -3 and -1 record the message. Any other code leaves lastBadHtml
        // unchanged.
        if (code == -3) {
            this.activity.lastBadHtml = message;
        } else if (code == -1) {
            this.activity.lastBadHtml = message;
        }
    }

    @Override
    public void onResult(final LoadResult loadResult) {
        // The item captured at construction goes along with the result, so showTrackInfo knows
        // which entry was loaded.
        this.activity.showTrackInfo(this.item, loadResult);
    }
}
