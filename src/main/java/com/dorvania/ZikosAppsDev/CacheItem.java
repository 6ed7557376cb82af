package com.dorvania.ZikosAppsDev;

/**
 * The cache entry of one source URI
 */
public class CacheItem {
    /**
     * Where an item stands on its way into the cache
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    // Path of the local file the URI is saved to
    public String filePath = "";
    // Whether the file has been downloaded
    public boolean cached;
    /**
     * A new entry has no path ("" rather than null), is not cached, has progress 0 and is READY.
     */
    public Status status = Status.READY;
    /**
     * Whatever the setter passes is stored; no range is kept here.
     */
    public int progress;

    /**
     * Get an entry with no file, not cached and READY
     *
     * @return a new empty entry
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
