/*
 * Reads one asset descriptor's track info in doInBackground and hands the result to the base
 * task's deliver in onPostExecute.
 */
package com.ixlerel.dev5820.app776016;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset track. */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(OnInfoCallback callback) {
        super(callback);
    }

    public AssetInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read: any others passed are ignored, and passing none
        // throws.
        return TrackInfo.read(files[0], null);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(info);
    }
}
