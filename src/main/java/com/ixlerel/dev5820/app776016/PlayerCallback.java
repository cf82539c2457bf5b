package com.ixlerel.dev5820.app776016;

/** The callbacks that a player screen's track-info lookups report to. */
public interface PlayerCallback {

    /** An OnInfoCallback that also hears of a failed load: its message and its error code. */
    interface ErrorCallback extends OnInfoCallback {
        /**
         * Takes the failure's message and code; a result, when there is one, comes through the
         * inherited onResult.
         */
        void onError(String message, int code);
    }
}
