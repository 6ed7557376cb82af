package com.dorvania.ZikosAppsDev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    // Channel to send notifications over
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    // Name of the cache file currently in use
    String currentCacheName = "";

    /**
     * Listener for notifications that a URI item has been deleted from the file system
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onFileDeleted(String uri, String deletedFilepath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, deletedFilepath);
            } else {
                broadcastErrorWithMessage(uri, getString(R.string.unable_to_delete_file, deletedFilepath));
            }
        }
    };

    // Map of cached files
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * The registry is static, so it outlives any one service instance and is shared with the
     * saver, which looks caches up by name. It is created lazily and left null until the first
     * registration, so every reader must check it for null.
     */
    private static Map<String, AudioCacheMap> caches;

    private Set<String> pendingUris;
    private int activeDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    private String savingFileName;
    private String loadingFileName;
    private String pendingLoadName = "";
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Register a map of cached files to be retrieved later
     *
     * @param filename The name of the file that cache is associated with
     * @param cache The map of cached files
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored, so nothing can ever be registered under the empty name.
        // This matters because currentCacheName starts out empty.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            // Passing a null cache unregisters the name instead of storing null, because
            // ConcurrentHashMap rejects null values.
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Get the file cache with the given filename
     *
     * @param filename The name of the file whose cache is to be retrieved
     * @return the {@link AudioCacheMap} with the given filename
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap ret = null;

        // Returns null for a null or empty name, for a name that was never registered, and for any
        // name before the first registration.
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                ret = caches.get(filename);
            }
        }

        return ret;
    }

    /**
     * Record the fact that the file cache was not found into {@link SharedPreferences}
     *
     * @param context The {@link Context} used to access {@link SharedPreferences}
     * @param filename The name of the cache file that was not found
     */
    private static void markNotFound(Context context, String filename) {
        // Records a flag in the "AudioCacheService" preferences under the key "notfound_" plus the
        // filename, for example "notfound_cache1". apply writes asynchronously, so a read that
        // follows immediately may not see the flag yet.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);

                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Merge the current cache into the registered cache with the given name and make that the
     * current cache, then delete the cache file with that name and unregister it.
     *
     * @param filename the name of file whose cache is to be merged with the current one
     * @return true if the named cache was found and was merged; false otherwise
     */
    private boolean mergeCache(String filename) {
        boolean ret = false;

        // Merging a cache into itself is refused, so a LOADED broadcast that names the current
        // cache never deletes that cache's file.
        if (filename != null && filename.length() > 0 && !filename.equals(currentCacheName)) {
            // Get the cache associated with the file being loaded including pending downloads
            final AudioCacheMap newCache = getCache(filename);
            if (newCache != null) {
                // Transfer required stuff to the other cache
                if (newCache != null) {
                    // The loaded map takes over this service's listeners, so that deletes and
                    // status changes on it are broadcast from here.
                    newCache.deleteListener = deleteListener;
                    newCache.statusListener = statusChangeListener;
                    // The loaded cache absorbs the in-memory entries, including pending downloads,
                    // and then becomes the current cache. It is re-registered under the current
                    // name, not under the file's name.
                    if (newCache != cacheMap && cacheMap != null) {
                        newCache.merge(cacheMap);
                    }

                    cacheMap = newCache;

                    // Register the currently active cache under the current name
                    AudioCacheService.registerCache(currentCacheName, cacheMap);
                }

                File newCacheFile = getFileStreamPath(filename);
                String newCacheFilepath = newCacheFile.getAbsolutePath();
                // The merged file is removed from disk and its name is unregistered below, so a
                // later load of that name finds nothing. The delete result is deliberately
                // ignored.
                if (newCacheFile.exists()) {
                    // If a cache file with the target name exists delete it
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                        }
                    });
                    fileDeleteTask.execute(newCacheFilepath);
                }

                // The name is marked not found, which is the same outcome as a load that found no
                // file.
                markNotFound(this, filename);

                AudioCacheService.registerCache(filename, null);

                ret = true;
            }
        }

        return ret;
    }

    /**
     * If the cache has changed since the last save it is asked to Save itself
     */
    private void saveIfChanged() {
        // Saving happens only when a status change is newer than the last completed save. See
        // isChangedSinceSave.
        if (isChangedSinceSave()) {
            // Save the cache under its current name
            saveCache(currentCacheName);
        }
    }

    /**
     * Save the current cache to the given cache file
     *
     * @param filename The cache filename to save to
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Broadcast that a file has been download
     *
     * @param uri The URI of the downloaded file
     * @param localFilePath The filename to which the downloaded file was saved
     */
    final void broadcastDownloaded(String uri, String localFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", localFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Start the process to save the cache file
     *
     * @param filename The cache filename to save to
     * @param cache The cache to be saved
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        // A save to a name that is already being saved is dropped, not queued. savingFileName is
        // cleared only when the saver reports SAVED, CANCELLED or ERROR for that name.
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFileName)) {

            // Save the cache to a file named for when next it will be loaded
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Have the saver recover the cache from the cache
            // registry by filename
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
            savingFileName = filename;
            // The saver is started as a foreground service, so it can run while the app is in the
            // background on API 26 and above.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Switch to a different cache
     * Should have already been saved, if required, before switch request
     *
     * @param filename The filename of the cache to be switched to
     * @param mergeCurrent Whether or not to merge the current cache into the one switched to
     */
    void switchCache(String filename, boolean mergeCurrent) {
        // Get any cache registered under the given name including pending downloads
        final AudioCacheMap newCache = getCache(filename);
        // When no map is registered under the name, a fresh empty map becomes current right away
        // and the file is loaded asynchronously. When the loader later reports LOADED for this
        // name, switchCache runs again, finds the registered map and merges into it.
        if (newCache == null) {
            // If there is none, create one and load it from its file
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            AudioCacheService.registerCache(filename, cacheMap);

            loadCache(filename);
        } else {
            // Transfer required stuff to the other cache, optionally merge the current
            // cache into it and then use it as the current cache
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusChangeListener;
            if (mergeCurrent && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }

            cacheMap = newCache;
        }

        // The name changes even while the load is still running. Downloads started meanwhile are
        // tagged with the new name, so their broadcasts count as forThisCache.
        currentCacheName = filename;
    }

    /**
     * Get the local path to which URIs are saved
     *
     * @return the local path to which URIs are saved
     */
    public String getCacheDirectory() {
        String ret = "";

        if (cacheMap != null) {
            ret = cacheMap.getDirectory();
        }

        return ret;
    }

    /**
     * Get the builder of the download notification, creating it on first use
     *
     * @return The download notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =  new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Show a foreground download notification
     * Keep track of the number of active calls
     *
     * @param notification Foreground notification to be shown
     */
    private void showForegroundNotification(Notification notification) {
        // Every call increments the count, and onDownloadFinished decrements it. The foreground
        // notification stays up until the count returns to zero. startForeground reuses one
        // notification id, so repeated calls update the notification instead of stacking new ones.
        activeDownloads++;
        // Display a notification that is not dismissible while it is downloading files,
        // informing the user; keep track of how many downloads are currently
        // active to know when to turn off the notification
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Call when a download finishes received the foreground notification
     * If there are no more calls decrement the call count and stop the foreground notification
     */
    private void onDownloadFinished() {
        // The count is clamped at zero, so extra finish calls cannot push it negative. Once it
        // reaches zero, any unsaved change is saved before the notification is removed.
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // See if the current cache has changed
            // If so save it
            saveIfChanged();

            // Turn off the foreground notification and
            // remove it from view
            stopForeground(true);
        }
    }

    /**
     * Get the base name of a file referenced by the given file path
     * If the path has no separator the given path is simply returned
     *
     * @param savedPath The saved path to be split to get the name
     * @return The part of the path after its last separator; the given path string if there is none
     */
    static String baseName(String savedPath) {
        String ret = "";

        if (savedPath != null) {
            ret = savedPath;

            // A backslash is used as the separator only when the path has no forward slash at all.
            // For example, "dir/a\b.mp3" gives "a\b.mp3", while "C:\x\y.mp3" gives "y.mp3". A null
            // path gives the empty string, and a path ending in a separator also gives the empty
            // string.
            int lastSlashIdx = savedPath.lastIndexOf('/');
            if (lastSlashIdx < 0) {
                lastSlashIdx = savedPath.lastIndexOf('\\');
            }

            if (lastSlashIdx >= 0) {
                ret = ret.substring(lastSlashIdx + 1);
            }
        }

        return ret;
    }

    /**
     * Add a pending download to the set of downloads to be waited for
     *
     * @param uri The source URI of the file to be downloaded
     */
    private void addPending(String uri) {
        if (pendingUris == null) {
            // ArraySet is compact and suits the few URIs pending at a time. Adding the same URI
            // twice keeps a single entry.
            pendingUris = new ArraySet<>();
        }

        pendingUris.add(uri);
    }

    /**
     * Remove a pending download from the list of downloads to be waited for
     *
     * @param uri The source URI of the file to be removed
     */
    private void removePending(String uri) {
        if (pendingUris != null) {
            pendingUris.remove(uri);
            // The set is dropped once it is empty, so a null pendingUris means nothing is pending.
            // isPending relies on that.
            if (pendingUris.isEmpty()) {
                pendingUris = null;
            }
        }
    }

    /**
     * Broadcast a deletion of a source URI and local file path
     *
     * @param uri The source URI of the file to deleted
     * @param localFilePath The local filename of the file to be deleted
     */
    void broadcastDeleted(String uri, String localFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", localFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a generic error
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error always carries an empty FILE extra and no ERROR_MESSAGE extra.
        intent.putExtra("com.example.audioapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a file is already saved
     *
     * @param uri The URI that would have been downloaded
     * @param localFilePath The local filename of the file that is already saved
     */
    private void broadcastAlreadyInCache(String uri, String localFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", localFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error with a specific message to a specific source file
     *
     * @param file The source URI or filename of the file with which the error is associated
     * @param errorMessage The error message specific to the URI of file
     */
    void broadcastErrorWithMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audioapp.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a cache file has been saved
     *
     * @param filename The name of the cache file that was saved
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the saving or loading of a cache file was cancelled
     *
     * @param filename The name of the cache file that was being saved or loaded when cancelled
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a cache file has been loaded
     *
     * @param filename The name of the cache file that was loaded
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Start the process to load the specified cache file
     *
     * @param filename The name of the cache file to load
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A load of a name that is already being loaded is ignored. loadingFileName is cleared
            // only by the loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply for that name.
            if (filename.equals(savingFileName)) {
                // A load of a name that is being saved waits for the save to end
                pendingLoadName = filename;
            } else if (!filename.equals(loadingFileName)) {
                // If the requested cache file is not already being loaded
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(loadIntent);

                // Starting this load fulfils any deferred request for the same name, so that
                // request is not run a second time after the next save.
                if (filename.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Indicates whether the file pointed to by the given URI is pending a download
     * The pending status is the result of being part of an attempt to download it
     * and in that case will continue to be regarded as pending until the
     * result of the download attempt is known, be that success or failure
     *
     * @return true if the file pointed to by the URI is pending a download; false otherwise
     */
    boolean isPending(String uri) {
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    /**
     * Check the cache for a downloaded file with the given URI,
     * delete the file if it exists, mark its entry as no longer cached and broadcast that fact
     *
     * @param uri The source URI whose file is to be deleted
     *
     * @return Whether or not the deletion request was accepted, not whether it succeeded
     */
    public boolean deleteFile(final String uri) {
        boolean ret = false;

        // The request is refused, and false is returned, when the network is not available, when
        // the URI is empty, or when no file is recorded for it.
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable() && cacheMap.hasFile(uri)) {
            // If the cache is available and the URI is a valid non empty string and
            // a cached file exists for that URI delete it
            final String filePath = cacheMap.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                // When the file is already gone, the entry is reset at once and nothing is
                // broadcast. The delete callback path, by contrast, broadcasts either DELETED or
                // an error.
                if (file.exists()) {
                    // If a file with the target name exists delete it
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                // If the file is deleted mark its entry as no longer
                                // cached and broadcast that fact
                                cacheMap.setCached(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, filePath);
                            } else {
                                // Otherwise broadcast that an error occurred deleting
                                // the file
                                broadcastErrorWithMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    fileDeleteTask.execute(filePath);
                } else {
                    // If the file does not exist just mark its
                    // entry as no longer cached
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }

            // Say that the request was accepted whether or not it eventually succeeds
            ret = true;
        }

        return ret;
    }

    /**
     * Request a download of the given URI unless it is already cached
     *
     * @param uri The URI of the file to be downloaded
     * @return whether of not the download request was accepted
     */
    public boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Download the file pointed to by the given URI into the cache
     * If overwrite is false and the file is already cached nothing is downloaded
     *
     * @param uri The URI of the file to be downloaded
     * @param overwrite Whether or not to download even if the file is already cached
     * @param autoplay Whether to trigger playing when the file is downloaded
     * @param autoplayIntent The Pending Intent to invoke here to start playing the downloaded file
     *
     * @return Whether or not the download request was accepted, not whether it succeeded
     */
    @Override
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ret;

        // A URI that is already pending is reported as accepted with no new notification and no
        // second download. The count of active downloads is therefore not raised twice for the
        // same URI.
        if (isPending(uri)) {
            ret = true;
        } else {
            // Display a notification that is not dismissible until it
            // finishes downloading the files, informing the user
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());

            ret = false;
            if (cacheMap != null && uri != null && uri.length() > 0) {
                // An entry whose file has disappeared from disk falls through to a fresh download,
                // even when overwrite is false.
                if (!overwrite && cacheMap.hasFile(uri)) {
                    String localFilePath = cacheMap.getFilePath(uri);
                    if (new File(localFilePath).exists()) {
                        // The file has already been downloaded, so just broadcast that
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, localFilePath);

                        // Indicate that the request has been accepted
                        ret = true;
                    }
                }

                // A new download needs the network. Without it the method returns false after
                // marking nothing.
                if (!ret && NetworkChecker.isAvailable()) {
                    cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                    File dir = new File(cacheMap.getDirectory());
                    // mkdirs returns false when the directory already exists, so its result is not
                    // checked.
                    dir.mkdirs();

                    // Get a new local file path for the URI
                    String localFilePath = cacheMap.createFilePath(uri);
                    cacheMap.setFilePath(uri, localFilePath);

                    // Hand the download off to FileDownloader
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.example.audioapp.extra.TO_PATH",
                            cacheMap.getFilePath(uri));
                    downloadIntent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
                    // The cache name tags the download. FileDownloaderReceiver compares it with
                    // currentCacheName to decide whether the result belongs to this cache or must
                    // be forwarded to AudioCacheUpdater.
                    downloadIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                            currentCacheName);
                    downloadIntent.putExtra("com.example.audioapp.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    downloadIntent.putExtra("com.example.audioapp.extra.OVERWRITE", false);

                    // Do not accept HTML responses
                    ArrayList<String> unacceptables = new ArrayList<>();
                    // HTML is refused so that an error page or login page is not saved as audio.
                    unacceptables.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                    startService(downloadIntent);
                    // The URI is marked pending after the service is started. Any later download
                    // call for it returns early until a finish, cancel or error broadcast removes
                    // it.
                    addPending(uri);

                    // Indicate that the request has been accepted
                    ret = true;
                }
            }

            // A request that hands nothing to FileDownloader is finished at once
            if (!isPending(uri)) {
                onDownloadFinished();
            }
        }

        return ret;
    }

    /**
     * Get the {@link CacheItem} with the given URI
     *
     * @return the {@link CacheItem} with the given URI
     */
    public CacheItem getItem(String uri) {
        CacheItem ret;

        if (cacheMap != null) {
            ret = cacheMap.getItem(uri);
        } else {
            // When no map exists, for example after onDestroy, an empty item is returned instead
            // of null.
            ret = CacheItem.empty();
        }

        return ret;
    }

    /**
     * Gets whether or not a cached file exists for the requested URI
     *
     * @param uri The source URI of the file whose cache status is requested
     * @return whether or not a cached file exists for the requested URI
     */
    public boolean hasFile(String uri) {
        return cacheMap != null && cacheMap.hasFile(uri);
    }

    /**
     * Get whether or not the cache has an entry for the requested URI
     *
     * @param uri The source URI of the file whose entry is requested
     * @return whether or not the cache has an entry for the requested URI
     */
    public boolean hasTrackedItem(String uri) {
        return cacheMap != null && cacheMap.hasItem(uri);
    }

    /**
     * Get the path to the cache file of the source URI specified
     *
     * @param uri the source URI of the file whose cached filename is returned
     * @return The path to the cache file of the source URI specified; or the empty string if not found
     */
    public String getFilePath(String uri) {
        String ret = "";

        if (cacheMap != null) {
            ret = cacheMap.getFilePath(uri);
        }

        return ret;
    }

    /**
     * Get the name of the cache file of the source URI specified
     *
     * @param uri the source URI of the file whose cached filename is returned
     * @return The name of the cache file of the source URI specified; or the empty string if not found
     */
    public String getFileName(String uri) {
        String ret = "";

        if (cacheMap != null) {
            ret = cacheMap.getFileName(uri);
        }

        return ret;
    }

    /**
     * Set the cache to mark the item as already cached or deleted as requested
     *
     * @param uri the source URI of the file whose cache status is set
     * @param cached True if the item is to be marked as already in cache; false if not
     */
    public void setCached(String uri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, cached);
        }
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public void setProgressWithStatus(String uri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressWithStatus(uri, progress, status);
        }
    }

    /**
     * Handle the requested action: save or load a cache, download or delete a file
     *
     * @param intent message pertaining to service
     * @param flags  additional data about the request
     * @param startId unique integer representing this specific request to start
     *
     * @return integer representing how the OS should treat this {@link Service}
     * if killed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond making sure the service is running and onCreate has
        // run.
        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
        } else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            // Get the name of the file to which the current
            // cache data is to be saved
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // When no filename is given, the current cache name is used. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentCacheName != null &&
                    currentCacheName.length() > 0) {
                // If a name is not supplied and there is a loaded cache then use
                // that cache's name by default
                filename = currentCacheName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save happens only when a status change is newer than the
            // last completed save.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            // Get the name of the file from which the current cache data is to be loaded into memory
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheName != null &&
                    currentCacheName.length() > 0) {
                // If a name is not supplied and there is a cache loaded then reload that cache by default
                filename = currentCacheName;
            }

            loadCache(filename);
        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

            deleteFile(uri);
        }

        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    /**
     * @param intent The Intent that was used to bind to this service,
     * as given to Context.bindService().
     * @return will return a new {@link ServiceBinder}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Override the onUnbind method to allow service to be rebound
     *
     * @param intent The Intent that was used to bind to this service,
     * as given to Context.bindService().
     * @return true so that the {@link Service} can be rebound
     */
    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Override the onCreate method to define instance variables
     * Set up foreground notification channel
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the central LocalBroadcastManager object
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on, and below that this step is skipped.
        // Low importance, no lights, no vibration, no badge and a secret lockscreen visibility
        // keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The service replaces the shared empty map so that it never writes into
        // AudioCacheMap.EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // If the current cache map is null or it is the
            // empty cache map, create a new instance
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // This step is needed because statusChangeListener was still null when the field
        // initializer built cacheMap.
        cacheMap.statusListener = statusChangeListener;

        // Register a receiver to listen for the file downloader's broadcasts
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register a receiver to listen for the cache saver's broadcasts
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The save guard is reset when the receiver is registered. A save reply from an
                // earlier instance then cannot match an empty savingFileName, because saves are
                // never started under an empty name.
                savingFileName = "";
            }
        }

        // Register a receiver to listen for the cache loader's broadcasts
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // The load guard is reset in the same way, so the first load request is never
                // ignored.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Called when a task of this application is removed by the user
     *
     * @param rootIntent intent used to launch this service
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Override the onDestroy method to perform any cleanup needed
     */
    @Override
    public void onDestroy() {
        // Unregister the broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so broadcasts arriving during shutdown cannot
            // touch cacheMap after it is set to null.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // See if the current cache has changed
        // If so save it
        saveIfChanged();

        if (cacheMap != null) {
            // The listeners are detached because the map stays reachable through the static
            // registry after this service is gone.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Return the desired cache file capacity
     * @return the desired cache file capacity
     */
    static int getDefaultCacheSize() {
        // This is the capacity passed to every new AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Listener for notifications that an item's cache status has changed
     */
    private CacheStatusListener statusChangeListener = new CacheStatusListener() {
        /**
         * Receive notice that an item's cache status has changed
         * Broadcast that fact
         *
         * @param uri The URI of the file whose cache status changed
         * @param status The new cache status of the item
         */
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            // Every status change stamps the change time. That stamp is what makes
            // isChangedSinceSave true and triggers saves.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
            intent.putExtra("com.example.audioapp.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);

            // The external listener is called after the local broadcast and may be null.
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Get whether or not the cache has been changed since its last saved
     *
     * @return whether or not the cache has been changed since its last saved
     */
    private boolean isChangedSinceSave() {
        // Both values are wall-clock milliseconds. lastSaveTime is stamped only when the saver
        // reports SAVED for the name being saved.
        return lastChangeTime > lastSaveTime;
    }

    // Listen in on the file downloader for downloaded files
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            boolean forThisCache = false;
            // A download is treated as this cache's own when it was tagged with the current cache
            // name. Items the current map already tracks are handled here as well, even when
            // tagged for another cache.
            if (audioCacheFilename != null && audioCacheFilename.equals(currentCacheName)) {
                forThisCache = true;
            }

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // If the download is for this cache or an item tracked by it
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING also marks the URI pending, so downloads started elsewhere for a
                    // tracked item are counted as in flight here.
                    if (forThisCache || cacheMap.hasItem(fromUri)) {
                        String localFilePath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                        // Update the status to DOWNLOADING in this cache map
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A download not started here is counted too, as its finish will be
                        if (!isPending(fromUri)) {
                            activeDownloads++;
                        }
                        // Add the URI to the pending downloads
                        addPending(fromUri);
                        // Broadcast that the file has started downloading
                        broadcastDownloading(fromUri, localFilePath);
                    }
                }
            }

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean causeServiceToStop = false;

                // If the download is for this cache or an item tracked by it
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forThisCache || cacheMap.hasItem(fromUri)) {
                        // Mark the URI as cached
                        String localFilePath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                        cacheMap.setCached(fromUri, true);

                        // Update the status to DOWNLOADED in this cache map
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // Maybe play the newly downloaded file
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // The active count is decremented only for downloads this service counted,
                        // meaning those tagged with the current cache name or pending here.
                        // Otherwise a foreign download could remove the notification while this
                        // service's own downloads are still running.
                        causeServiceToStop = forThisCache;

                        // Remove the URI from the pending URI set
                        causeServiceToStop = causeServiceToStop || isPending(fromUri);

                        removePending(fromUri);

                        // Broadcast that the file has finished downloading
                        broadcastDownloaded(fromUri, localFilePath);

                        if (causeServiceToStop) {
                            onDownloadFinished();
                        }
                    }

                    // A download tagged for another cache is forwarded even when its item was also
                    // updated here, so that the other cache's file records the download too.
                    if (!forThisCache) {
                        // If the download was requested for another cache have
                        // AudioCacheUpdater record it in that cache
                        String localFilePath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() && localFilePath != null &&
                                !localFilePath.isEmpty()) {
                            // Pass on the data of the download broadcast
                            // as well as the identifying data of the cache entry
                            Intent updateIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All original extras are copied across, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so that the updater's SAVED reply can start
                                // playback.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.example.audioapp.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.audioapp.extra.PATH", localFilePath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }

                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // If the download is for this cache or an item tracked by it
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forThisCache || cacheMap.hasItem(fromUri)) {
                        long bytesSoFar = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        String localFilePath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        if (localFilePath != null) {
                            filename = baseName(localFilePath);
                        }

                        // Show progress to the user
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)bytesSoFar, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                boolean causeServiceToStop = false;
                // If the notified cache file download was cancelled
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forThisCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        causeServiceToStop = forThisCache;

                        // Remove the URI from the pending URI set
                        if (causeServiceToStop || isPending(fromUri)) {
                            removePending(fromUri);

                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean causeServiceToStop = false;
                // If the notified cache file download ended in error for some reason
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forThisCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the message goes out in the FILE extra, not in ERROR_MESSAGE as
                            // broadcastErrorWithMessage does, so receivers must read FILE.
                            errorIntent.putExtra("com.example.audioapp.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        causeServiceToStop = forThisCache;

                        // Remove the URI from the pending URI set
                        if (causeServiceToStop || isPending(fromUri)) {
                            removePending(fromUri);

                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast that a file has started downloading
     *
     * @param uri The URI of the file being downloaded
     * @param localFilePath The filename to which the downloaded the file is to be saved
     */
    void broadcastDownloading(String uri, String localFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", localFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Listen in on the AudioCacheSaver for when the cache file is saved
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // If the saved cache file is the one being saved
                if (filename != null && filename.equals(savingFileName)) {
                    // Record the save time and broadcast that the cache was saved
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);
                    savingFileName = "";

                    // Whatever the outcome of the save (saved, cancelled or error), the load that
                    // was deferred behind it now runs.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // If the notified cache file save was cancelled
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // If the notified cache file save ended in error for some reason
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    // Listen in on the AudioCacheLoader for when the cache file is loaded
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The MERGE_AND_DELETE flag sends the loaded file through mergeCache. Without
                    // the flag, the load goes to the normal switch.
                    if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        // If the intent loaded and it is a request to merge and then delete
                        // merge and delete it
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast that the cache has been loaded
                            broadcastLoaded(filename);
                        }
                    } else {
                        // If the loaded cache is the current one, or no cache is current yet,
                        // switch to it
                        if (filename.equals(currentCacheName) || currentCacheName == null ||
                                currentCacheName.length() == 0) {
                            // Passing true merges entries added while the load was running, such
                            // as pending downloads, into the loaded map.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast that the cache has been loaded
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            // Another cache stays registered for a later switch
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // If the notified cache file load was cancelled
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // For a merge request, a missing file is only recorded in the preferences. No
                // error is broadcast and the load guard is not touched.
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    // If this was a request to merge and delete record
                    // that the file was not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // If the notified cache file was not found
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // If the notified cache file load ended in error for some reason
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Errors from merge requests are dropped, because no foreground load is waiting on
                // them.
                if (!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // Listen in on the AudioCacheUpdater for when a cache file has been updated external to this cache
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // A downloaded file was recorded in its cache
                String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String localFilePath = intent.getStringExtra("com.example.audioapp.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Maybe play the newly downloaded file
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // The active count is decremented only for URIs that are pending here.
                    // DOWNLOADED is broadcast in either case, so that listeners hear about
                    // downloads recorded in other caches.
                    if (isPending(uri)) {
                        removePending(uri);
                        broadcastDownloaded(uri, localFilePath);

                        onDownloadFinished();
                    } else {
                        // Broadcast the download even though it was not pending here
                        broadcastDownloaded(uri, localFilePath);
                    }
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // If the notified cache file update was cancelled
                String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                // Cancelled and failed updates of URIs that are not pending here are ignored.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePending(uri);

                    onDownloadFinished();
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // If the notified cache file update ended in error for some reason
                String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePending(uri);

                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Status listener for when a provider wants to broadcast status changes outside of the provider
     */
    private CacheStatusListener statusListener;
}
