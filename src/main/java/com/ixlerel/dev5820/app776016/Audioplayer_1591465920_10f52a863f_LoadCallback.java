/*
 * Callback bound to one Audioplayer_1591465920_10f52a863f player and one AudioItem. A load result
 * is forwarded to showTrackInfo together with that item.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591465920_10f52a863f_LoadCallback implements PlayerCallback.ErrorCallback {
    final Audioplayer_1591465920_10f52a863f player;
    private final AudioItem item;

    Audioplayer_1591465920_10f52a863f_LoadCallback(Audioplayer_1591465920_10f52a863f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onError(String reason, int errorType) {
        switch (errorType) {
            // Codes -3 and -1 share one branch that stores the reason in lastBadHtml. Any other
            // code changes nothing.
            case -3:
            case -1: {
                this.player.lastBadHtml = reason;
                break;
            }
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.player.showTrackInfo(this.item, loadResult);
    }
}
