package com.ixlafen.music;

/**
 * Told of each status change of an AudioCacheMap entry.
 */
public interface StatusListener {

    /**
     * Also called for a new entry, on the thread that set the status.
     */
    void onStatusChanged(String file, CacheItem.Status status);
}
