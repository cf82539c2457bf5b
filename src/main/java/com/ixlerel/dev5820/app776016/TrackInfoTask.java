/*
 * Runs TrackInfo.read on the first URI with no asset file, off the main thread, and passes its
 * tags, or null when unreadable, to deliver.
 */
package com.ixlerel.dev5820.app776016;

/** Reads the tags of a track at a URL. */
public class TrackInfoTask extends InfoTask<String, TrackInfo> {

    public TrackInfoTask(OnInfoCallback callback) {
        super(callback);
    }

    public TrackInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfo.read(null, uris[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(info);
    }
}
