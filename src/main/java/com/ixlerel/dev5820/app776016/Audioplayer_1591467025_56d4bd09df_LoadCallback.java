/*
 * Hands a lookup's outcome for one item to the Audioplayer_1591465920_10f52a863f screen: a result
 * goes to showTrackInfo together with that item.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591467025_56d4bd09df_LoadCallback implements PlayerCallback.ErrorCallback {
	final Audioplayer_1591465920_10f52a863f owner;
	final AudioItem item;

	Audioplayer_1591467025_56d4bd09df_LoadCallback(Audioplayer_1591465920_10f52a863f owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
    public final void onError(String requestedUrl, int code) {
        // Remember the request for these two error codes
        if (code == -3 || code == -1) {
            // Any other code leaves lastBadHtml as it was, so it holds the last value seen for -3
            // or -1.
            owner.lastBadHtml = requestedUrl;
        }
    }
}
