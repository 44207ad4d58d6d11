package com.ixlafen.music;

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

/**
 * Downloads FROM_URI to TO_PATH over HTTP off the main thread, one request at a time. Each local
 * broadcast carries the extras the download was started with.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A local broadcast that carries the extras the service was started with, as the services of
     * this package answer.
     */
    static Intent broadcast(final String action, final Intent started) {
        Intent broadcast = new Intent(action);
        // Every category of an intent must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every start extra is copied, so FROM_URI and TO_PATH reach every listener.
        broadcast.putExtras(started);
        return broadcast;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // DOWNLOADING goes out before any check, so ERROR may follow it with no PROGRESS in
        // between.
        broadcastManager.sendBroadcast(broadcast("com.ixlafen.music.FileDownloader.broadcast.DOWNLOADING", intent));

        final File file = new File(intent.getStringExtra("com.ixlafen.music.extra.TO_PATH"));
        HttpURLConnection connection = null;
        boolean created = false;
        try {
            // Checked before connecting, so a kept file costs no request. created is still false,
            // so the catch leaves the existing file alone.
            if (file.exists() && !intent.getBooleanExtra("com.ixlafen.music.extra.OVERWRITE", false)) {
                throw new IOException(file + " exists already");
            }

            connection = (HttpURLConnection)
                    new URL(intent.getStringExtra("com.ixlafen.music.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.ixlafen.music.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Any status but 200 fails, 204 and 206 included; the message carries the code, e.g.
            // "HTTP 404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " +
                        connection.getResponseMessage());
            }

            // Parameters are cut off and the type lowercased, so "Text/HTML; charset=utf-8"
            // matches text/html. With no header the type is empty.
            String type = connection.getContentType() != null ?
                    connection.getContentType().split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.ixlafen.music.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }

            // -1 when the length is unknown, and then progress never equals total.
            final long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // Set once the output file is opened, which empties any old file. From here a
                // failure deletes the file, with OVERWRITE the old one too.
                created = true;
                byte[] buffer = new byte[8192];
                long progress = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progress += count;

                    // At most four progress broadcasts a second, and one at the last byte of a known length.
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends progress.
                    if (now - lastProgressTime >= 250 || progress == total) {
                        lastProgressTime = now;
                        broadcastManager.sendBroadcast(broadcast("com.ixlafen.music.FileDownloader.broadcast.PROGRESS", intent)
                                .putExtra("com.ixlafen.music.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.ixlafen.music.extra.TOTAL_BYTES", total));
                    }
                }
            }

            broadcastManager.sendBroadcast(broadcast("com.ixlafen.music.FileDownloader.broadcast.DOWNLOADED", intent));

        } catch (IOException ex) {
            if (created) {
                // Deleted before ERROR is sent, so listeners do not find a partial file at
                // TO_PATH.
                file.delete();
            }
            // toString gives the class name and message, e.g. "java.io.IOException: Unacceptable
            // content type text/html".
            broadcastManager.sendBroadcast(broadcast("com.ixlafen.music.FileDownloader.broadcast.ERROR", intent)
                    .putExtra("com.ixlafen.music.extra.ERROR_MESSAGE", ex.toString()));
        } finally {
            if (connection != null) {
                // Disconnect comes after the streams are closed, on success and failure alike.
                connection.disconnect();
            }
        }
    }
}
