/*
 * Every operation names its entry by a cache key string: lookups return an entry, its path or its
 * cache and download flags, setters take a key and one new value, and download, downloadSimple and
 * delete act on a whole entry and report a boolean.
 */
package com.LanvoRix.music;

import android.app.PendingIntent;

/**
 * The cache operations AudioCacheService offers to its bound clients.
 */
public interface AudioCacheApi {
    void setDownloaded(String cacheKey, boolean downloaded);

    void setStatus(String cacheKey, CacheItem.Status status);

    void setProgress(String cacheKey, int progress);

    CacheItem getItem(String cacheKey);

    String getPath(String cacheKey);

    boolean isInCache(String cacheKey);

    boolean isDownloaded(String cacheKey);

    boolean downloadSimple(String cacheKey);

    boolean download(String cacheKey, boolean overwrite, boolean autoplay,
                     PendingIntent autoplayIntent);

    boolean delete(String cacheKey);
}
