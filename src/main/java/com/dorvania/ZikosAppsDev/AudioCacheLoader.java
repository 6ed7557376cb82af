package com.dorvania.ZikosAppsDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory and registers the cache under its name
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The name only labels the worker thread that IntentService creates to handle requests one at
     * a time.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Read the file FILENAME, register its cache, and broadcast LOADED, FILE_NOT_FOUND or ERROR
     *
     * @param intent The request, with the extra FILENAME and maybe MERGE_AND_DELETE
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            String action;
            try {
                AudioCacheMap cache = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
                AudioCacheService.registerCache(filename, cache);
                action = "com.example.audioapp.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own broadcast.
                action = "com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.example.audioapp.AudioCacheLoader.broadcast.ERROR";
            }

            Intent reply = new Intent(action);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra("com.example.audioapp.extra.FILENAME", filename);
            // MERGE_AND_DELETE is passed back only when the request had it, so a receiver can tell
            // an absent flag from false.
            if (intent.hasExtra("com.example.audioapp.extra.MERGE_AND_DELETE")) {
                reply.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
            }
            // Local broadcasts stay inside this app's process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
    }
}
