package com.ixlerel.dev5820.app776016;

/**
 * The screens' offline cache settings. The app has no settings screen for them, so both are on.
 */
final class CachePrefs {
    private CachePrefs() {
    }

    /** A cached file counts only while caching is on. */
    static boolean isCacheEnabled() {
        // Always true, and no setting is read.
        return true;
    }

    /** Queued items are downloaded again only while this is on. */
    static boolean isQueueEnabled() {
        // Always true, and no setting is read.
        return true;
    }
}
