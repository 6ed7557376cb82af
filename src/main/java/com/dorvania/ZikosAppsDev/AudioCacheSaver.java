package com.dorvania.ZikosAppsDev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache registered under a file name to that file in the app's files directory
 */
public class AudioCacheSaver extends IntentService {
    // Id of the notification shown while saving
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Build the notification that a cache service shows while it works in the foreground
     *
     * @param context The context that shows the notification
     * @return the notification, on the channel that AudioCacheService creates
     */
    static Notification createNotification(Context context) {
        // Ongoing, so the notification can't be swiped away while the service works.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }

    /**
     * Write the cache registered under FILENAME to that file and broadcast SAVED or ERROR
     *
     * @param intent The request, with the extra FILENAME
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The service runs in the foreground until this request's broadcast is sent.
            startForeground(NOTIFICATION_ID, createNotification(this));

            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // ERROR stays unless the save succeeds, including when no cache is registered under
            // the name.
            String action = "com.example.audioapp.AudioCacheSaver.broadcast.ERROR";
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache != null) {
                try {
                    cache.save(this, filename);
                    action = "com.example.audioapp.AudioCacheSaver.broadcast.SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Intent reply = new Intent(action);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra("com.example.audioapp.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);

            // True removes the notification as well. This also runs after a failed save, because
            // the IOException is caught above.
            stopForeground(true);
        }
    }
}
