package com.LanvoRix.music;

/**
 * A cache request the screen may hold while the cache service is not bound.
 */
public final class CacheRequest {
}
