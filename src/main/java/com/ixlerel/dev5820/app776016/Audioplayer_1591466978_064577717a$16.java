package com.ixlerel.dev5820.app776016;

/**
 * Error callback for an audio item load; stores the message on the activity for codes -3 and -1
 * and passes the result on.
 */
final class Audioplayer_1591466978_064577717a$16
  implements PlayerCallback.ErrorCallback
{
  final Audioplayer_1591466978_064577717a activity;
  final AudioItem item;
  
  Audioplayer_1591466978_064577717a$16(Audioplayer_1591466978_064577717a paramAudioplayer_1591466978_064577717a, AudioItem paramAudioItem)
  {
    activity = paramAudioplayer_1591466978_064577717a;
    item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only these two codes store the message; every other code is ignored here.
    if ((paramInt == -3) || (paramInt == -1)) {
      activity.lastBadHtml = paramString;
    }
  }
  
  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    activity.showTrackInfo(item, paramLoadResult);
  }
}
