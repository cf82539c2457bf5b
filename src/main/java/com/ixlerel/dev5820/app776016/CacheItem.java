package com.ixlerel.dev5820.app776016;

/**
 * The cache's record of one track, keyed by the track's URI in an AudioCacheMap.
 */
public class CacheItem {
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** True when the file has been downloaded into the cache directory. */
    public boolean cached;
    /** The file's name in the cache directory; "" when none was given yet. */
    public String fileName = "";
    /**
     * A new item starts as NONE and not cached, with an empty file name and progress 0.
     */
    public Status status = Status.NONE;
    /** The stored playback position. */
    public int progress;

    public static CacheItem empty() {
        // Each call returns a new instance, so changing one never affects another.
        return new CacheItem();
    }
}
