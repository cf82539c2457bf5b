package com.ixlerel.dev5820.app776016;

final class ItemPlayerCallback implements PlayerCallback.ErrorCallback {
	final Audioplayer_1591466879_7c42788add owner;
	final AudioItem item;

	ItemPlayerCallback(Audioplayer_1591466879_7c42788add audioplayer_1591466879_7c42788add,
			final AudioItem audioItem) {
		this.owner = audioplayer_1591466879_7c42788add;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1591466879_7c42788add.access$3300(this.owner, this.item, result);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		// Only error codes -3 and -1 keep the message; any other code is ignored.
		if (errorCode == -3 ||
				errorCode == -1) {
			this.owner.errorMessage = errorMessage;
		}
	}

}
