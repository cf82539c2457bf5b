package com.ixlerel.dev5820.app776016;

/**
 * Routes content-load results back to the outer activity for one item.
 */
final class Audioplayer_1591466183_6af0b44aec_LoadCallback implements PlayerCallback.ErrorCallback {
    final Audioplayer_1591466978_064577717a this$0;
    final AudioItem val$item;
    
    Audioplayer_1591466183_6af0b44aec_LoadCallback(final Audioplayer_1591466978_064577717a this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        this$0.showTrackInfo(val$item, loadResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = lastBadHtml;
        }
    }
}
