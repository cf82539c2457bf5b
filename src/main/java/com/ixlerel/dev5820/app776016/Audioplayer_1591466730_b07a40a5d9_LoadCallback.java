package com.ixlerel.dev5820.app776016;

/**
 * Receives the result of loading track information for an item and remembers the message of certain errors.
 */
final class Audioplayer_1591466730_b07a40a5d9_LoadCallback implements PlayerCallback.ErrorCallback {
    final Audioplayer_1591466730_b07a40a5d9 player;
    final AudioItem item;

    Audioplayer_1591466730_b07a40a5d9_LoadCallback(final Audioplayer_1591466730_b07a40a5d9 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        // Each load result is passed on as it arrives, for the item given at construction.
        player.showStreamInfo(item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only error codes -3 and -1 keep their message; all other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            // A later -3 or -1 error replaces the stored message, and nothing here ever clears
            // lastBadHtml.
            player.lastBadHtml = errorMsg;
        }
    }
}
