package com.ixlafen.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, off the main
 * thread, then broadcasts SAVED, or ERROR, with the extras it was started with.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that keeps a cache file writer in the foreground while it works.
     */
    static Notification getFileNotification(final Context context) {
        // The notification names the channel audio_cache, which the service test expects to exist
        // once the service starts.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService
        startForeground(R.id.audio_cache_file_notification, getFileNotification(this));
        // startForeground comes before each intent is queued, since a service started in the
        // foreground must call it soon after starting or the system stops the app.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.ixlafen.music.extra.FILENAME");
        // The map is written as registered while the service may still change it;
        // ConcurrentHashMap iteration allows that.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        String result = "ERROR";
        // With no map registered under the name, nothing is written and ERROR is sent.
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException ex) {
                // Reported as ERROR
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.broadcast("com.ixlafen.music.AudioCacheSaver.broadcast." + result, intent));
    }
}
