package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591465307_092efb5caa$16 implements  PlayerCallback.ErrorCallback {

    final AudioItem val$a;

    final Audioplayer_1591466978_064577717a this$0;

    Audioplayer_1591465307_092efb5caa$16(final Audioplayer_1591466978_064577717a this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public void onError(final String s, final int n) {
        // Only codes -3 and -1 record the message. Any other code leaves lastBadHtml
        // unchanged.
        if (n == -3) {
            this.this$0.lastBadHtml = s;
        } else if (n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }

    @Override
    public void onResult(final LoadResult loadResult) {
        // The load result goes to the outer player together with the item this callback was
        // created for.
        this.this$0.showTrackInfo(this.val$a, loadResult);
    }
}
