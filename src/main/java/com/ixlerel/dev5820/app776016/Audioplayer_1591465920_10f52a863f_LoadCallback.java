package com.ixlerel.dev5820.app776016;

/**
 * Load callback for one audio item: keeps the reason text for error types -1 and -3 and passes
 * load results to the player.
 */
final class Audioplayer_1591465920_10f52a863f_LoadCallback implements PlayerCallback.ErrorCallback {
    final Audioplayer_1591465920_10f52a863f this$0;
    private final AudioItem item;

    Audioplayer_1591465920_10f52a863f_LoadCallback(Audioplayer_1591465920_10f52a863f player, AudioItem item) {
        this.this$0 = player;
        this.item = item;
    }

    @Override
    public final void onError(String reason, int errorType) {
        // Any other error type is ignored here.
        switch (errorType) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = reason;
                break;
            }
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.this$0.showTrackInfo(this.item, loadResult);
    }
}
