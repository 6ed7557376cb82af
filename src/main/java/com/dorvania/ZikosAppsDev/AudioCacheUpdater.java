package com.dorvania.ZikosAppsDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache other than the current one, and saves that cache's file
 */
public class AudioCacheUpdater extends IntentService {
    // Id of the notification shown while updating
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Mark KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME, write that cache's file,
     * and broadcast SAVED or ERROR
     *
     * @param intent The SET_DOWNLOADED request, with the download broadcast's extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        if (intent != null && "com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // This uses the saver's notification with its own id, so both can be shown at once.
            startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));

            String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
            String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
            Intent reply;
            try {
                // A registered map is changed in memory as well as on disk. Otherwise the map is
                // read from the file.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map. Any other read error goes to ERROR.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                cache.setFilePath(key, path);
                cache.setCached(key, true);
                // The status is set last, after the path and the cached flag. A map loaded here
                // has no status listener.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.save(this, filename);

                reply = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
                // SAVED carries all of the request's extras; ERROR carries only KEY.
                reply.putExtras(intent.getExtras());
            } catch (IOException e) {
                e.printStackTrace();
                reply = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
                reply.putExtra("com.example.audioapp.extra.KEY", key);
            }
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);

            stopForeground(true);
        }
    }
}
