package com.ixlerel.dev5820.app776016;

import android.os.AsyncTask;

/**
 * A track-info lookup, run in the background. A screen keeps the running one so that it can
 * cancel it; the result reaches the callback or the listener it was made with, on the main
 * thread, unless it was cancelled.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** An OnInfoCallback that hears of a failed lookup through onError instead of a null result. */
    public interface Callback extends OnInfoCallback {
        void onError();
    }

    /** Gets a track's tags; each is null when the track has none or could not be read. */
    public interface Listener {
        void onInfoLoaded(String title, String artist, String album, String year);
    }

    private final OnInfoCallback callback;
    private final Listener listener;

    protected InfoTask(OnInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    protected InfoTask(Listener listener) {
        this.callback = null;
        this.listener = listener;
    }

    /** Hands over a lookup's result, null for a failed one. */
    protected void deliver(LoadResult result) {
        // A null result goes to onError only for a Callback. A plain OnInfoCallback gets
        // onResult(null).
        if (result == null && callback instanceof Callback) {
            ((Callback) callback).onError();
        } else {
            callback.onResult(result);
        }
    }

    /**
     * Hands over a track's tags, null when they could not be read. A callback shows no tags: it
     * gets LoadResult.empty() for tags that were read.
     */
    protected void deliver(TrackInfo info) {
        if (listener == null) {
            // Without a listener, tags that were read become LoadResult.empty() and unread ones
            // null, so the rule above decides the call.
            deliver(info == null ? null : LoadResult.empty());
            return;
        }
        // An unread track still reaches the listener, through a blank TrackInfo instead of being
        // skipped.
        TrackInfo tags = info == null ? new TrackInfo() : info;
        listener.onInfoLoaded(tags.title, tags.artist, tags.album, tags.year);
    }
}
