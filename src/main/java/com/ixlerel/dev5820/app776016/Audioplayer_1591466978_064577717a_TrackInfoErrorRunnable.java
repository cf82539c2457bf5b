/*
 * After a failed lookup, removes dialog 3 and shows a long toast with unable_to_get_track_info.
 * Unlike the success path, it leaves infoTask and pendingItem as they are.
 */
package com.ixlerel.dev5820.app776016;

import android.widget.Toast;

final class Audioplayer_1591466978_064577717a_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1591466978_064577717a activity;
  
  Audioplayer_1591466978_064577717a_TrackInfoErrorRunnable(Audioplayer_1591466978_064577717a activity)
  {
    this.activity = activity;
  }
  
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
