package com.dorvania.ZikosAppsDev;

/**
 * Listener for changes of the status of a cached item
 */
public interface CacheStatusListener {
    /**
     * Receive notice that an item's cache status has changed
     *
     * @param uri The URI of the file whose cache status changed
     * @param status The new cache status of the item
     */
    void onStatusChanged(String uri, CacheItem.Status status);
}
