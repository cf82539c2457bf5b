/*
 * Forwards a successful load result for its item to outer.showTrackInfo. On error, it keeps the
 * returned HTML on the outer object for only two status codes.
 */
package com.ixlerel.dev5820.app776016;

final class TrackInfoLoadListener implements PlayerCallback.ErrorCallback {

    final Audioplayer_1591466978_064577717a outer;

    final AudioItem item;

    TrackInfoLoadListener(Audioplayer_1591466978_064577717a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int status) {
        // Any other status is ignored, and lastBadHtml keeps its previous value.
        if (status == -3 || status == -1) {
            outer.lastBadHtml = html;
        }
    }
}
