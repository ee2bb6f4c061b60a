/*
 * Holds a cache entry's mutable fields, which AudioCacheMap sets only under its lock. A new item
 * starts with an empty path, size 0, status READY and not downloaded.
 */
package com.dalviza.dynamite.Fuazan;

/**
 * One track's entry in an {@link AudioCacheMap}: the URI it is downloaded from (its key), the
 * path of the cached file, its size and status, and whether the download completed.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    public String path = "";
    public int size;
    public Status status = Status.READY;
    public boolean downloaded;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * An item for no key, not downloaded.
     */
    public static CacheItem empty() {
        // Returns a new item on each call, attached to no map, so changing it affects nothing
        // else.
        return new CacheItem("");
    }
}
