package com.ixlerel.dev5820.app776016;

/**
 * Told of every status change in an AudioCacheMap, with the item's file path.
 */
public interface CacheStatusListener {
    /**
     * toPath is the item's file path, not the URI it is keyed by.
     */
    void onStatusChanged(String toPath, CacheItem.Status status);
}
