package com.dorvania.ZikosAppsDev;

import android.app.PendingIntent;

/**
 * What a cache of downloaded audio files offers to the parts that fill it
 */
public interface CacheController {
    /**
     * Download the file pointed to by the given URI into the cache
     *
     * @param uri The URI of the file to be downloaded
     * @param overwrite Whether or not to download even if the file is already cached
     * @param autoplay Whether to trigger playing when the file is downloaded
     * @param autoplayIntent The Pending Intent to invoke to start playing the downloaded file
     * @return Whether or not the download request was accepted
     */
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Set the status of the item with the given URI
     *
     * @param uri The source URI of the item
     * @param status The new status of the item
     */
    void setStatus(String uri, CacheItem.Status status);

    /**
     * Set the download progress of the item with the given URI
     *
     * @param uri The source URI of the item
     * @param progress The new progress of the item
     */
    void setProgress(String uri, int progress);

    /**
     * Set the download progress and the status of the item with the given URI
     *
     * @param uri The source URI of the item
     * @param progress The new progress of the item
     * @param status The new status of the item
     */
    void setProgressWithStatus(String uri, int progress, CacheItem.Status status);
}
