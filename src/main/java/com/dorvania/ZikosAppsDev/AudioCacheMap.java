package com.dorvania.ZikosAppsDev;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of source URIs to their cache entries, holding at most its capacity of them
 * The least recently used entry is dropped, and its file deleted, to make room
 * Its methods are called from the main thread and from the workers of the cache services
 */
public class AudioCacheMap {
    /**
     * Listener for notifications that a cached file has been deleted
     */
    public interface CacheDeleteListener {
        /**
         * @param uri The source URI whose file was deleted
         * @param deletedFilepath The path of the deleted file
         * @param deleted Whether or not the file was actually deleted
         */
        void onFileDeleted(String uri, String deletedFilepath, boolean deleted);
    }

    // The shared map that stands for no cache at all
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by workers without the lock; each use reads
     * it once into a local before the null check.
     */
    volatile CacheDeleteListener deleteListener;
    volatile CacheStatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put, including those in obtain and merge, so the delete
                // listener is called while this map's lock is held. With capacity 0, as in EMPTY,
                // every put is evicted at once.
                boolean ret = size() > AudioCacheMap.this.capacity;
                if (ret) {
                    onEvicted(eldest.getKey(), eldest.getValue());
                }
                return ret;
            }
        };
    }

    /**
     * Delete the file of an entry dropped for lack of room and tell the delete listener
     *
     * @param uri The source URI of the dropped entry
     * @param item The dropped entry
     */
    private void onEvicted(String uri, CacheItem item) {
        File file = new File(item.filePath);
        // An empty path means no file was ever assigned; the listener hears only of files that
        // existed.
        if (item.filePath.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            CacheDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(uri, item.filePath, deleted);
            }
        }
    }

    /**
     * Get the entry of the given URI, creating it if there is none
     *
     * @param uri The source URI
     * @return the entry of the URI
     */
    private synchronized CacheItem obtain(String uri) {
        // items.get counts as a use and moves the entry to the newest end; containsKey in hasItem
        // does not.
        CacheItem ret = items.get(uri);

        if (ret == null) {
            // Storing the new entry may evict the least recently used one and delete its file. On
            // EMPTY the entry is evicted at once, so changes made through it are lost.
            ret = CacheItem.empty();
            items.put(uri, ret);
        }

        return ret;
    }

    /**
     * Get the entry of the given URI
     *
     * @param uri The source URI
     * @return the entry of the URI; an empty entry if there is none
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem ret = items.get(uri);

        if (ret == null) {
            // The empty entry is not stored, so reading never adds an entry or evicts one.
            ret = CacheItem.empty();
        }

        return ret;
    }

    /**
     * @param uri The source URI
     * @return whether or not there is an entry for the URI
     */
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Whether the URI's entry is cached and has a path; the disk is not checked
     *
     * @param uri The source URI
     * @return whether or not a cached file is recorded for the URI
     */
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached && item.filePath.length() > 0;
    }

    /**
     * @param uri The source URI
     * @return the path of the URI's file; the empty string if there is none
     */
    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * @param uri The source URI
     * @return the base name of the URI's file; the empty string if there is none
     */
    public String getFileName(String uri) {
        return AudioCacheService.baseName(getFilePath(uri));
    }

    /**
     * @param uri The source URI
     * @param filePath The path of the local file of the URI
     */
    public synchronized void setFilePath(String uri, String filePath) {
        // Null is stored as "", so filePath is never null for the length checks.
        obtain(uri).filePath = filePath != null ? filePath : "";
    }

    /**
     * @param uri The source URI
     * @param cached Whether or not the URI's file is downloaded
     */
    public synchronized void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    /**
     * Set the status of the URI's entry and tell the status listener if it changed
     *
     * @param uri The source URI
     * @param status The new status
     */
    public void setStatus(String uri, CacheItem.Status status) {
        boolean changed;

        // Only the map update is locked. The listener runs after the lock is released, so it may
        // call back into this map.
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.status != status;
            item.status = status;
        }

        CacheStatusListener listener = statusListener;
        // Setting the status it already has gives no notice.
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * @param uri The source URI
     * @param progress The download progress of the URI's file
     */
    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * @param uri The source URI
     * @param progress The download progress of the URI's file
     * @param status The new status
     */
    public void setProgressWithStatus(String uri, int progress, CacheItem.Status status) {
        // These are two separately locked steps, so another thread can see the new progress before
        // the new status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Get the directory that downloaded files are saved to
     * The map is built before the service has a context, so this is the public Music directory
     *
     * @return the path of the directory
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * Create a path in the cache directory, named after the URI's file, that no file
     * or entry has yet
     *
     * @param uri The source URI
     * @return the new path
     */
    public synchronized String createFilePath(String uri) {
        // For example, if "song.mp3" exists, this returns "song-1.mp3", then "song-2.mp3". A path
        // with no name gives "audio".
        String name = AudioCacheService.baseName(Uri.parse(uri).getPath());
        if (name.length() == 0) {
            name = "audio";
        }

        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the stem, so ".mp3" becomes ".mp3-1".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // A path counts as taken if it is on disk or recorded by any entry, even one whose file
        // isn't written yet.
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), stem + "-" + i + extension);
        }

        return file.getAbsolutePath();
    }

    /**
     * @param path A local file path
     * @return whether or not an entry has the given path
     */
    private synchronized boolean isPathUsed(String path) {
        boolean ret = false;

        for (CacheItem item : items.values()) {
            ret = ret || path.equals(item.filePath);
        }

        return ret;
    }

    /**
     * Take every entry of the given map, its entries winning over this map's
     *
     * @param other The map to take the entries of
     */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself does nothing. The other map's lock is released before this
        // one's is taken, so no thread holds both.
        if (other != null && other != this) {
            Map<String, CacheItem> entries;
            synchronized (other) {
                entries = new LinkedHashMap<>(other.items);
            }
            synchronized (this) {
                // The CacheItem objects are shared, not copied, so later changes through one map
                // show in the other. If the combined entries exceed the capacity, the oldest are
                // evicted and their files deleted.
                items.putAll(entries);
            }
        }
    }

    /**
     * Write the map as JSON to the given file in the app's files directory
     *
     * @param context The context whose files directory is written to
     * @param filename The name of the file
     * @throws IOException if the file can't be written
     */
    public void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();

        try {
            // The entries are read under the lock, and the file is written after the lock is
            // released.
            synchronized (this) {
                // Entries are written in access order, least recent first, so load rebuilds the
                // same eviction order.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("filePath", item.filePath)
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
            String text = new JSONObject().put("items", array).toString(2);

            // MODE_PRIVATE replaces any existing file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            // JSON errors are reported as IOException so callers handle a single type.
            throw new IOException(e);
        }
    }

    /**
     * Read a map from the JSON of the given file in the app's files directory
     *
     * @param context The context whose files directory is read from
     * @param filename The name of the file
     * @param capacity The capacity of the new map
     * @return the map read
     * @throws IOException if the file can't be read; FileNotFoundException if there is none
     */
    public static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        AudioCacheMap ret = new AudioCacheMap(capacity, null);

        // A missing file throws FileNotFoundException here, before any parsing.
        InputStream in = context.openFileInput(filename);
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line).append('\n');
            }
        } finally {
            in.close();
        }

        try {
            JSONArray array = new JSONObject(text.toString()).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.filePath = object.getString("filePath");
                item.cached = object.getBoolean("cached");
                // An unknown status name throws IllegalArgumentException, which is caught below.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                // If the file holds more entries than the capacity, the earliest are evicted as
                // they are read, and their files deleted.
                ret.items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }

        return ret;
    }
}
