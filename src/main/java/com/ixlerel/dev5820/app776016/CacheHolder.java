package com.ixlerel.dev5820.app776016;

/**
 * Marks an object that holds the offline audio cache: AudioCacheService.
 */
public interface CacheHolder {
}
