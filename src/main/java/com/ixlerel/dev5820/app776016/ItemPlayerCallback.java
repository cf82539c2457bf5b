/*
 * Passes a player load result for one audio item to the owner's showTrackInfo, and keeps the error
 * message on the owner for two error codes.
 */
package com.ixlerel.dev5820.app776016;

final class ItemPlayerCallback implements PlayerCallback.ErrorCallback {
	final Audioplayer_1591466978_064577717a owner;
	final AudioItem item;

	ItemPlayerCallback(Audioplayer_1591466978_064577717a owner,
			final AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		// Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
		if (errorCode == -3 ||
				errorCode == -1) {
			this.owner.lastBadHtml = errorMessage;
		}
	}

}
