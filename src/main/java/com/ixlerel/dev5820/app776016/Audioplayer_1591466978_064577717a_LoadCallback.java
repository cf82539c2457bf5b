/*
 * Hands a lookup's outcome for one item back to its screen: a result goes to showTrackInfo
 * together with that item.
 */
package com.ixlerel.dev5820.app776016;

final class Audioplayer_1591466978_064577717a_LoadCallback
  implements PlayerCallback.ErrorCallback
{
  final Audioplayer_1591466978_064577717a activity;
  final AudioItem item;
  
  Audioplayer_1591466978_064577717a_LoadCallback(Audioplayer_1591466978_064577717a activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Any other error code is dropped, so lastBadHtml keeps its previous value.
    if ((code == -3) || (code == -1)) {
      activity.lastBadHtml = message;
    }
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    activity.showTrackInfo(item, result);
  }
}
