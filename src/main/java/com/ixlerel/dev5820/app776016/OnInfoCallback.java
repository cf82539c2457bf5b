package com.ixlerel.dev5820.app776016;

/**
 * Gets the result of a track-info lookup: a stream's status, or LoadResult.empty() for a track
 * that has none; null when the lookup failed.
 */
public interface OnInfoCallback {
    /**
     * A null result means the lookup failed; check for it before reading the result.
     */
    void onResult(LoadResult result);
}
