package com.ixlafen.music;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries by URL. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater keep a map in a
 * plain text file, one line an entry: the URL, the local path and the saved flag, split by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared map with no listeners, which AudioCacheService never adopts.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * No constructor sets statusListener; it is assigned within the package and may stay null,
     * which setStatus allows.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;

    // Read by the saver's thread while the service changes it
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A null URL finds nothing instead of throwing, since ConcurrentHashMap takes no null keys.
     */
    private CacheItem get(final String url) {
        return url != null ? items.get(url) : null;
    }

    /**
     * Returns the entry of the URL, created READY when there is none.
     */
    private CacheItem item(final String url) {
        // Unlike get, a null URL throws here, as ConcurrentHashMap takes no null keys.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public boolean contains(final String url) {
        return get(url) != null;
    }

    public CacheItem getItem(final String url) {
        CacheItem item = get(url);
        // Never null: a missing URL gives a fresh READY item that no map holds.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(final String url) {
        CacheItem item = get(url);
        // An absent entry's path is empty, the same as a new entry's.
        return item != null ? item.localPath : "";
    }

    public boolean isDownloaded(final String url) {
        CacheItem item = get(url);
        return item != null && item.saved;
    }

    public void setProgress(final String url, final int progress) {
        item(url).progress = progress;
    }

    public void setSaved(final String url, final boolean saved) {
        item(url).saved = saved;
    }

    /**
     * A new entry, or a status other than the entry's, is told to statusListener.
     */
    public void setStatus(final String url, final CacheItem.Status status) {
        CacheItem item = items.get(url);
        // The entry is looked up first so that a new entry counts as a change even for READY, the
        // default status.
        if (item == null || item.status != status) {
            item(url).status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    /**
     * A new path replaces the entry's file: the old file is deleted, the deletion is reported to
     * deleteListener, and the entry counts as not saved until its new file is.
     */
    public void setLocalPath(final String url, final String path) {
        CacheItem item = item(url);
        final String oldPath = item.localPath;
        // The same path changes nothing, and saved stays as it was.
        if (!oldPath.equals(path)) {
            item.localPath = path;
            item.saved = false;

            File oldFile = new File(oldPath);
            // An empty old path, which a new entry has, deletes and reports nothing.
            if (oldPath.length() > 0 && oldFile.exists()) {
                boolean deleted = oldFile.delete();
                if (deleteListener != null) {
                    // Reported even when the delete fails, with deleted false; the entry keeps the
                    // new path either way.
                    deleteListener.onDeleted(url, oldPath, deleted);
                }
            }
        }
    }

    /**
     * The folder for audio files: the Music folder of external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /**
     * A path in getDirectory named after the URL's last segment, numbered when a file, or another
     * entry, has that name already.
     */
    public String allocatePath(final String url) {
        // getLastPathSegment leaves out the query, so song.mp3?session=1 names song.mp3.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a leading dot in the base: ".mp3" has no extension and is numbered
        // ".mp3-1", while "song.mp3" becomes "song-1.mp3".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File file = new File(getDirectory(), name);
        // The URL's own path counts as free only while its file is not on disk.
        for (int n = 1; file.exists() || isUsedByOther(url, file.getAbsolutePath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isUsedByOther(final String url, final String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && entry.getValue().localPath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the other map's entries. For a URL in both, this map's entry stays unless only the
     * other's is downloaded.
     */
    public void mergeFrom(final AudioCacheMap other) {
        // Items are put as they are, so after a merge both maps hold the same CacheItem objects.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            // For a URL in both, with neither or both downloaded, this map's entry stays.
            if (item == null || (!item.saved && entry.getValue().saved)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void write(final File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Only path and saved are written, so status and progress are lost. A URL or path
                // must hold no tab or line break.
                writer.write(entry.getKey() + "\t" + item.localPath + "\t" + item.saved + "\n");
            }
        }
    }

    /**
     * Reads a map that write wrote, each entry READY. A line without its three fields is an error.
     */
    public static AudioCacheMap read(final File file) throws IOException {
        // No delete listener: replacing a path in a read map reports nothing.
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so "url\t\tfalse" still has three fields,
                // the path among them empty.
                String[] fields = line.split("\t", -1);
                if (fields.length != 3) {
                    throw new IOException("Unreadable cache entry: " + line);
                }
                CacheItem item = map.item(fields[0]);
                item.localPath = fields[1];
                // Anything but "true", in any case, reads as not saved.
                item.saved = Boolean.parseBoolean(fields[2]);
            }
        }
        return map;
    }
}
