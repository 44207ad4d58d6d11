package com.ixlafen.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED, a download for a cache file other than the current one: KEY is recorded
 * as downloaded at PATH in AUDIO_CACHE_FILENAME, the registered map of that name or else the file
 * itself, and the file is written. It broadcasts SAVED, or ERROR, with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.getFileNotification(this));
        // Each start calls startForeground first, for the same reason as AudioCacheSaver.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.ixlafen.music.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ixlafen.music.extra.KEY");

        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A registered map is changed in place, so the service holding it sees the entry too.
            // Otherwise the file is read, or a new map is begun.
            if (cacheMap == null) {
                // A missing file gives an empty map. An unreadable one ends in ERROR, with nothing
                // written.
                cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }

            // setLocalPath clears saved and may delete the entry's older file, so saved must be
            // set after it.
            cacheMap.setLocalPath(key, intent.getStringExtra("com.ixlafen.music.extra.PATH"));
            cacheMap.setSaved(key, true);
            // The status is not written to the file; it counts only in a registered map.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.write(file);
            result = "SAVED";
        } catch (IOException ex) {
            // Reported as ERROR
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.broadcast("com.ixlafen.music.AudioCacheUpdater.broadcast." + result, intent));
    }
}
