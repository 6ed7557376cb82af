package com.dorvania.ZikosAppsDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads a URI over HTTP into a local file and broadcasts how it goes
 * Each broadcast carries the extras of the request
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download the requested URI
     *
     * @param intent The request, with FROM_URI, TO_PATH and the other extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
            String acceptHeader = intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
            boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            ArrayList<String> unacceptables = intent.getStringArrayListExtra(
                    "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");

            // An empty source or target fails without using the network.
            if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
                broadcastError(intent, "Nothing to download");
            } else if (!overwrite && new File(toPath).exists()) {
                broadcastError(intent, "File already exists: " + toPath);
            } else {
                // DOWNLOADING is sent before connecting, so ERROR may still follow it.
                send(reply(intent, "com.example.audioapp.FileDownloader.broadcast.DOWNLOADING"));
                download(intent, fromUri, toPath, acceptHeader, unacceptables);
            }
        }
    }

    /**
     * Fetch the URI into the file, broadcasting progress, and then DOWNLOADED or ERROR
     *
     * @param request The download request
     * @param fromUri The URI to fetch
     * @param toPath The path of the file to save to
     * @param acceptHeader The Accept header to send; none if null
     * @param unacceptables Content types that are refused; none if null
     */
    private void download(Intent request, String fromUri, String toPath, String acceptHeader,
                          ArrayList<String> unacceptables) {
        HttpURLConnection connection = null;
        File file = new File(toPath);
        boolean saving = false;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // getResponseCode sends the request; no separate connect is needed.
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". Unacceptable types must
            // be listed in lower case without parameters. A missing type becomes "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            // Only 4xx and 5xx codes are errors; any other code goes on to be saved.
            if (responseCode >= 400) {
                broadcastError(request, "HTTP " + responseCode + " " + connection.getResponseMessage());
            } else if (unacceptables != null && unacceptables.contains(mimeType)) {
                broadcastError(request, "Unacceptable content type: " + mimeType);
            } else {
                // This is -1 when the length is unknown or beyond int range, so receivers must
                // accept a TOTAL_BYTES of -1.
                long totalBytes = connection.getContentLength();
                long bytesSoFar = 0;
                // This is set before the file is opened, so a failure from here on deletes the
                // file at toPath.
                saving = true;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16384];
                    for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                        bytesSoFar += count;
                        // One broadcast is sent per read of up to 16384 bytes. For example, 1 MiB
                        // sends at least 64.
                        Intent progress = reply(request, "com.example.audioapp.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", bytesSoFar);
                        progress.putExtra("com.example.audioapp.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // DOWNLOADED is sent only after both streams are closed without error.
                send(reply(request, "com.example.audioapp.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            // Remove what was saved of a failed download
            if (saving) {
                file.delete();
            }
            // toString includes the exception's class name along with its message.
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                // The connection is released on every path, including errors.
                connection.disconnect();
            }
        }
    }

    /**
     * Broadcast an error about the request
     *
     * @param request The download request
     * @param message The error message
     */
    private void broadcastError(Intent request, String message) {
        Intent intent = reply(request, "com.example.audioapp.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    /**
     * Create a broadcast about the request, carrying the request's extras
     *
     * @param request The download request
     * @param action The broadcast action
     * @return the broadcast intent
     */
    private Intent reply(Intent request, String action) {
        Intent ret = new Intent(action);
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras returns null when the request had no extras.
        if (request.getExtras() != null) {
            ret.putExtras(request.getExtras());
        }
        return ret;
    }

    /**
     * Send the broadcast locally, only within this app
     *
     * @param intent The broadcast
     */
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
