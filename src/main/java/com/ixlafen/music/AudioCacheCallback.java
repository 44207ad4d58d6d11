package com.ixlafen.music;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService, reached through its ServiceBinder.
 */
public interface AudioCacheCallback {

    void updateProgress(String file, int progress);

    void setItemStatus(String file, CacheItem.Status status);

    void setItemSaved(String file, boolean saved);

    boolean queueDownload(String url);

    /**
     * The service test expects autoplay to be sent once, after a download started with playAfter
     * true and autoplay.
     */
    boolean download(String url, boolean overwrite, boolean playAfter, PendingIntent autoplay);

    boolean deleteItem(String file);

    boolean isDownloaded(String file);

    boolean hasItem(String file);

    /**
     * Gives an empty string, not null, for a file with no entry, as the service test expects.
     */
    String getLocalPath(String file);

    CacheItem getItem(String file);
}
