package com.ixlafen.music;

/**
 * One entry of an AudioCacheMap: where the audio file lies, its status, whether the file is saved
 * there, and the download progress.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Empty, never null: AudioCacheMap compares and deletes by this path.
     */
    String localPath = "";
    Status status = Status.READY;
    /**
     * Only localPath and saved are written to the cache file.
     */
    boolean saved;
    int progress;

    /**
     * The item of a URL that no map holds.
     */
    public static CacheItem empty() {
        // A new item on each call, so a caller changing it touches no map.
        return new CacheItem();
    }

    public String getLocalPath() {
        return localPath;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isSaved() {
        return saved;
    }

    public int getProgress() {
        return progress;
    }
}
