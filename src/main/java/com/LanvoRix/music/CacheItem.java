package com.LanvoRix.music;

/**
 * One entry of an AudioCacheMap: the cache key (the item's uri), the path of its downloaded copy,
 * whether that copy is complete, and the item's download or playback status.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    /**
     * One shared instance: every empty() returns it, so a change to its public fields is seen by
     * all callers.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public String filename;
    public String path = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    public int progress;

    public CacheItem(String filename) {
        this.filename = filename;
    }

    /**
     * A field-by-field copy. The fields are strings, primitives and an enum, so the copy shares no
     * mutable state.
     */
    CacheItem(CacheItem other) {
        filename = other.filename;
        path = other.path;
        downloaded = other.downloaded;
        status = other.status;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
