/*
 * Callback told when the cache status under a cache key changes.
 */
package com.LanvoRix.music;

public interface StatusListener {
    void onStatusChanged(String cacheKey, CacheItem.Status status);
}
