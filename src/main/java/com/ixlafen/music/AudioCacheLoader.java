package com.ixlafen.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME off the main thread and registers its map under that name. It
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras it was started with (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.ixlafen.music.extra.FILENAME");
        File file = getFileStreamPath(filename);

        String result;
        // isNotFound is asked before the disk is, and either way the answer is FILE_NOT_FOUND with
        // no map registered.
        if (AudioCacheService.isNotFound(this, filename) || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // A read that fails on any line registers nothing, so whatever is registered under
                // this name is left as it was.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }

        // Each outcome sends one broadcast carrying the start extras, so FILENAME and
        // MERGE_AND_DELETE reach the receiver.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.broadcast("com.ixlafen.music.AudioCacheLoader.broadcast." + result, intent));
    }
}
