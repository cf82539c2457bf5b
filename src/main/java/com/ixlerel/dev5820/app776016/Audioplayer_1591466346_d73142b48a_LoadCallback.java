/*
 * Callback for one item on Audioplayer_1591465920_10f52a863f: a result goes to showTrackInfo with
 * that item.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466346_d73142b48a_LoadCallback implements PlayerCallback.ErrorCallback {
    final Audioplayer_1591465920_10f52a863f outer;
    final AudioItem item;

    Audioplayer_1591466346_d73142b48a_LoadCallback(Audioplayer_1591465920_10f52a863f activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the string in lastBadHtml. Other codes leave it as it was.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = url;
        }
    }
}
