/*
 * Carries the outer activity and one item through a track-info download. A result is passed with
 * that item to showTrackInfo, and an error message is kept in lastBadHtml only for status -3 or
 * -1.
 */
package com.ixlerel.dev5820.app776016;

final class TrackInfoDownloadCallback implements PlayerCallback.ErrorCallback {
	final Audioplayer_1591465920_10f52a863f outer;
	final AudioItem item;
	
	TrackInfoDownloadCallback(final Audioplayer_1591465920_10f52a863f anOuterContext, final AudioItem anItem) {
		//setup
		this.outer = anOuterContext;
		this.item = anItem;
	}

	@Override
	public final void onResult(final LoadResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String aMessage, final int aStatus) {
		// Errors with any other status are ignored, and lastBadHtml keeps its earlier value.
		if (aStatus == -3 || aStatus == -1) {
			this.outer.lastBadHtml = aMessage;
		}
	}
}
