/*
 * Keeps an audio cache map in memory for the current cache file and drives downloads, saves and
 * loads by starting other services and reacting to their local broadcasts. Callers act through the
 * AudioCacheCallback methods or through start-command actions. download hands a URL to
 * FileDownloader, counts it and puts the service in the foreground. FileDownloaderReceiver then
 * updates item status, forwards results for other cache files to AudioCacheUpdater, and once the
 * count falls to zero saves a changed map and leaves the foreground. Maps are shared through a
 * static registry keyed by cache file name, and a map is dirty when its last status change or load
 * is newer than the start of the last finished save.
 */
package com.ixlafen.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheCallback by delegating item queries and updates to cacheMap. Once onDestroy
 * has set cacheMap to null, these methods return false, an empty string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheCallback {

    /**
     * URLs whose download was started by this service or reported for its current file. The set
     * is created lazily and reset to null once it empties, so null means none are pending.
     */
    private Set<String> pendingUrls;
    /**
     * lastActivityTime is stamped by statusListener and after a load or merge; lastSaveTime comes
     * from the TIMESTAMP extra of a SAVED result. isDirty compares the two.
     */
    private long lastActivityTime, lastSaveTime;
    /**
     * Name of the save in flight, or empty when none. startSaver will not start a second save
     * under the same name while it is set. It is cleared by each saver result for that name, and
     * in onCreate and onDestroy.
     */
    private String savingFile;
    private NotificationManager notificationManager;
    /**
     * Built once on first use and reused both by download, with empty text, and by progress
     * updates, which set the file name and bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads this service keeps the foreground for. Each download handed to
     * FileDownloader adds one. A completion, cancel or error for the current cache or a pending
     * URL subtracts one. The count is clamped at zero, and reaching zero triggers saveIfChanged
     * and stopForeground.
     */
    private int activeDownloads;
    /**
     * statusListener forwards each status change to this listener when it is non-null.
     */
    private StatusListener listener;

    /**
     * Cache file the current map belongs to, with empty meaning none. It is the fallback name for
     * SAVE_CACHE and LOAD_CACHE, and it decides whether a downloader result counts as current.
     */
    String currentFile = "";
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver  saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight. startLoader ignores a second request for the same name until a
     * loader result clears it.
     */
    private String loadingFile;
    /**
     * A load waiting for the running save to end. Each saver result starts it and then clears it,
     * and startLoader also clears it when that name is started directly.
     */
    private String queuedFile = "";

    // Cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns a map deletion result into a DELETED broadcast when the file was deleted, or an ERROR
     * broadcast carrying the formatted message when it was not.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key,
                                    final String path,
                                    final boolean deleted) {

            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field initializer runs before onCreate, so onCreate replaces this map only when it is
     * AudioCacheMap.EMPTY_MAP. The statusListener is attached there.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);


    /**
     * Stamps lastActivityTime, which makes isDirty true until a later save finishes. It then
     * broadcasts STATUS_CHANGE and forwards the change to the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String file, final CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlafen.music.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Sends the enum name so that SET_ITEM can turn the same extra back into a status with
            // valueOf.
            broadcast.putExtra("com.ixlafen.music.extra.STATUS", status.name());
            broadcast.putExtra("com.ixlafen.music.extra.FILE", file);
            broadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Ignores a null or empty name. A non-null map replaces any entry already under that name, and
     * a null map removes the entry.
     */
    public static void registerCacheMap(final String file, final AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0) {

            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(file, cacheMap);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, under the key "notfound_" plus the file name in the
     * "AudioCacheService" preferences. An empty name gives false. file must not be null, because
     * length() is called on it first.
     */
    static boolean isNotFound(final Context context, final String file) {
        boolean notFound = false;
        if (file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + file, false);
            }
        }
        return notFound;
    }

    /**
     * Saves only the current map and only when it is dirty. With no current file, startSaver
     * ignores the empty name.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Skips an empty name, a null map, or a name whose save is already in flight. The map is
     * registered under filename before the start, so getCacheMap returns it for the name the
     * intent carries. The TIMESTAMP extra records the save's start, and the SAVED receiver later
     * adopts it as lastSaveTime.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 &&
                cacheMap != null &&
                !filename.equals(savingFile)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.ixlafen.music.extra.FILENAME", filename);
            intent.putExtra("com.ixlafen.music.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before the start so that a repeated request made before the result arrives is
            // skipped.
            savingFile = filename;

            // On API 26 and later this uses startForegroundService, under which the started
            // service must call startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }


    /**
     * Sets the flag that isNotFound reads. apply writes it asynchronously. A null or empty name is
     * ignored.
     */
    private static void markNotFound(final Context context,
                                     final String file) {

        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Strictly greater, so a save that starts in the same millisecond as the last activity still
     * counts as clean.
     */
    private boolean isDirty() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * The "audio_cache" channel is created in onCreate on API 26 and later. Ongoing keeps the
     * notification from being dismissed, and only-alert-once keeps frequent progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Keeps the text after the last '/', and searches for '\' only when no '/' is present. For
     * example, "/music/a.mp3" gives "a.mp3", "C:\x\b.ogg" gives "b.ogg", "a/b\c" gives "b\c",
     * "song" stays "song" and null gives "".
     */
    static String getFileName(final String path) {
        String file = "";
        if (path != null) {
            file = path;
            int ix = file.lastIndexOf('/');
            if (ix < 0) {
                ix = file.lastIndexOf('\\');
            }
            if (ix >= 0) {
                file = file.substring(ix + 1);
            }
        }
        return file;
    }

    /**
     * Used both for direct downloads and for saves reported by AudioCacheUpdater, so listeners see
     * one DOWNLOADED action for either path.
     */
    final void broadcastDownloaded(final String url, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlafen.music.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlafen.music.extra.FROM_URI", url);
        broadcast.putExtra("com.ixlafen.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(final String file, final String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlafen.music.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlafen.music.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.ixlafen.music.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * An ERROR with an empty FILE and no ERROR_MESSAGE extra. It is used when no message is
     * available, and for saver and loader failures.
     */
    final void broadcastGenericError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlafen.music.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlafen.music.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the name in FILENAME rather than FILE. It is used for both saver and loader
     * cancellations.
     */
    final void broadcastCancelled(final String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlafen.music.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlafen.music.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(final String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlafen.music.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlafen.music.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(final String url, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlafen.music.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlafen.music.extra.FROM_URI", url);
        broadcast.putExtra("com.ixlafen.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The set is created on first use. Since it is an ArraySet, adding a URL twice keeps one
     * entry.
     */
    private void addPendingUrl(final String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    final void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * False for a null URL and whenever the set is null, which is how an empty pending set is
     * stored.
     */
    final boolean isPending(final String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Ignores a null or empty name and the name already loading. The loader is started with
     * startService, not as a foreground service.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFile)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlafen.music.extra.FILENAME", filename);
            // Recorded before the start so that a repeated LOAD_CACHE for the same name is ignored
            // until a loader result clears it.
            loadingFile = filename;

            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Makes the map registered under filename the current one. When no map is registered, a fresh
     * empty map is created and registered, and a loader is started to fill it. When
     * mergePrevious is set, entries of the previous map are merged into the adopted map before
     * the switch.
     */
    final void setCurrentFile(final String filename, final boolean mergePrevious) {

        // getCacheMap also returns null for an empty filename. In that case registerCacheMap and
        // startLoader both skip it, and the fresh map stays current without being registered.
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {

            // In this branch mergePrevious is not consulted, and the previous map's entries are
            // not carried into the fresh map.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;

            registerCacheMap(filename, cacheMap);
            startLoader(filename);

        } else {
            // Listeners are reattached because a map registered elsewhere may carry no listeners
            // or another instance's listeners.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if (mergePrevious && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }

        // currentFile changes after cacheMap, so both end up naming the same cache.
        currentFile = filename;
    }

    //------------------------------------------------------------------------
    // Interface implementations
    //------------------------------------------------------------------------
    @Override
    public final void updateProgress(final String file, final int progress) {
        // Progress goes into the map only; the notification bar is driven separately by PROGRESS
        // broadcasts.
        if (cacheMap != null) {
            cacheMap.setProgress(file, progress);
        }
    }

    @Override
    public final void setItemStatus(final String file, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(file, status);
        }
    }

    @Override
    public final void setItemSaved(final String file, final boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(file, saved);
        }
    }

    @Override
    public final boolean queueDownload(final String url) {
        // Same as download with no overwrite, no autoplay and no autoplay intent.
        return download(url, false, false, null);

    }

    /**
     * Returns true when the URL is already pending, when it is already cached with its file
     * present, or when a download is started. Returns false for a null map, a null or empty URL,
     * or no network.
     */
    @Override
    public final boolean download(final String url, final boolean overwrite,
                      final boolean playAfter, final PendingIntent autoplay) {

        // This check comes first, so a repeated request for a pending URL neither re-queues it nor
        // changes activeDownloads.
        if (isPending(url)) {
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {

            // A downloaded entry whose file is gone from disk falls through and is downloaded
            // again.
            if (!overwrite && cacheMap.isDownloaded(url)) {
                String path = cacheMap.getPath(url);
                if (new File(path).exists()) {
                    // Marks the entry READY and broadcasts ALREADY_IN_CACHE without touching
                    // activeDownloads or the notification.
                    cacheMap.setStatus(url, CacheItem.Status.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlafen.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixlafen.music.extra.FROM_URI", url);
                    broadcast.putExtra("com.ixlafen.music.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }

            // When NetworkUtils.isAvailable is false, nothing is changed and the method ends by
            // returning false.
            if (NetworkUtils.isAvailable()) {

                // Set status to queued
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                // Make sure the directory exists
                File dir = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; it is also false when the directory already
                // exists.
                dir.mkdirs();

                // Allocate a path for the file
                String path = cacheMap.allocatePath(url);
                // The allocated path is stored in the map, and the TO_PATH extra below reads it
                // back with getPath.
                cacheMap.setLocalPath(url, path);

                // Call FileDownloader to download the file.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlafen.music.extra.FROM_URI", url);
                intent.putExtra("com.ixlafen.music.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.ixlafen.music.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlafen.music.extra.AUTOPLAY", playAfter);
                // The downloader's broadcasts carry this name back, and FileDownloaderReceiver
                // compares it with currentFile to decide whether the result is current.
                intent.putExtra("com.ixlafen.music.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.ixlafen.music.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplay != null) {
                    intent.putExtra("com.ixlafen.music.extra.AUTOPLAY_INTENT", autoplay);
                }

                // Do not overwrite an existing file
                intent.putExtra("com.ixlafen.music.extra.OVERWRITE", false);
                // An HTML page in place of the audio is refused.
                ArrayList<String> unacceptable = new ArrayList<>();
                // Added to the UNACCEPTABLE_MIME_TYPES list below.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.ixlafen.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Only a download handed to FileDownloader is counted and keeps the service in the
                // foreground, using the shared builder with empty text.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count is raised before startForeground, and every receiver branch that
                // lowers it stops the foreground once it reaches zero.
                activeDownloads++;
                // Uses the same id as the PROGRESS notify calls, so progress updates replace this
                // notification rather than adding another.
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);
                // Marked pending so that later duplicate requests return early, and so that
                // results can be matched to this service.
                addPendingUrl(url);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the entry is downloaded and the network is available, and false otherwise,
     * including for a null map or an empty name. An existing file is deleted asynchronously and
     * the outcome is broadcast. A missing file only resets the entry.
     */
    @Override
    public final boolean deleteItem(final String file) {

        if (cacheMap != null && file != null && file.length() > 0) {

            if (NetworkUtils.isAvailable()) {

                if (cacheMap.isDownloaded(file)) {

                    final String localPath = cacheMap.getPath(file);
                    // The callback may run after onDestroy has cleared cacheMap.
                    final AudioCacheMap map = cacheMap;

                    if (localPath != null && localPath.length() > 0) {

                        if (new File(localPath).exists()) {

                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean returnValue) {
                                    if (returnValue) {
                                        // After a successful delete the entry is marked unsaved
                                        // and READY, so isDownloaded turns false and download will
                                        // fetch it again.
                                        map.setSaved(file, false);
                                        map.setStatus(file, CacheItem.Status.READY);
                                        broadcastDeleted(file, localPath);
                                    } else {
                                        broadcastErrorMessage(file,
                                                getString(R.string.unable_to_delete_file, localPath));
                                    }
                                }
                            });
                            // Returns true as soon as the delete is started, before its result is
                            // known.
                            deleter.execute(localPath);
                            return true;

                        } else {
                            // There is no file on disk, so the entry is reset directly and no
                            // DELETED broadcast is sent.
                            cacheMap.setSaved(file, false);
                            cacheMap.setStatus(file, CacheItem.Status.READY);
                        }
                    }
                   // Also reached when the stored path is null or empty, in which case the entry
                   // is left unchanged.
                   return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(final String file) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(file);
        }
        return false;
    }

    @Override
    public final boolean hasItem(final String file) {
        if (cacheMap != null) {
            return cacheMap.contains(file);
        }
        return false;
    }

    @Override
    public final String getLocalPath(final String file) {
        if (cacheMap != null) {
            return cacheMap.getPath(file);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(final String file) {
        if (cacheMap != null) {
            return cacheMap.getItem(file);
        }
        return CacheItem.empty();
    }

    //------------------------------------------------------------------------


    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything broadcasts, because every broadcast and receiver here goes
        // through this app-local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later; before that the builder's channel
        // id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            // Secret visibility keeps the download notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // Attaches status broadcasting to whichever map is current after creation.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once per instance and is removed in onDestroy, where
        // its field is reset to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlafen.music.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.ixlafen.music.FileDownloader.broadcast.DOWNLOADING");

            intentFilter.addAction("com.ixlafen.music.FileDownloader.broadcast.PROGRESS");

            intentFilter.addAction("com.ixlafen.music.FileDownloader.broadcast.CANCELLED");

            intentFilter.addAction("com.ixlafen.music.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ixlafen.music.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.ixlafen.music.AudioCacheSaver.broadcast.CANCELLED");

            filter.addAction("com.ixlafen.music.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the saving record so that no save from before creation blocks startSaver.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ixlafen.music.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.ixlafen.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

            filter.addAction("com.ixlafen.music.AudioCacheLoader.broadcast.CANCELLED");

            filter.addAction("com.ixlafen.music.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the loading record so that no load from before creation blocks
                // startLoader.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlafen.music.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.ixlafen.music.AudioCacheUpdater.broadcast.CANCELLED");

            filter.addAction("com.ixlafen.music.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // The intent and its action must be non-null, since getAction and equals are called on
        // them directly. START_NOT_STICKY means a killed service is not restarted with a null
        // intent.
        final String action = intent.getAction();
        // START does nothing beyond starting the service; the setup happens in onCreate.
        if (action.equals("com.ixlafen.music.AudioCache.action.START")) {

        } else if (action.equals("com.ixlafen.music.AudioCache.action.SAVE_CACHE")) {

            // If a filename is not provided, then the current filename is used
            String filename = intent.getStringExtra("com.ixlafen.music.extra.FILENAME");
            // With no FILENAME extra and no current file, filename stays null or empty, and
            // startSaver then ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            // Without ONLY_IF_CHANGED the save runs even when the map is clean.
            if (!intent.getBooleanExtra("com.ixlafen.music.extra.ONLY_IF_CHANGED", false) ||
                    isDirty()) {

                saveCache(filename);
            }

        } else if (action.equals("com.ixlafen.music.AudioCache.action.LOAD_CACHE")) {

            // If a filename is not given, the current file is loaded into the map
            String filename = intent.getStringExtra("com.ixlafen.music.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            // A null or empty name, or one already loading, is ignored by startLoader.
            startLoader(filename);

        } else if (action.equals("com.ixlafen.music.AudioCache.action.SET_ITEM")) {

            // Takes the extras of a STATUS_CHANGE broadcast
            String file = intent.getStringExtra("com.ixlafen.music.extra.FILE");
            String status = intent.getStringExtra("com.ixlafen.music.extra.STATUS");
            if (file != null && status != null) {
                // Status.valueOf throws IllegalArgumentException for a name that is not an enum
                // constant.
                setItemStatus(file, CacheItem.Status.valueOf(status));
            }

        } else if (action.equals("com.ixlafen.music.AudioCache.action.DOWNLOAD")) {

            // A missing FROM_URI passes null, and download returns false for it.
            download(intent.getStringExtra("com.ixlafen.music.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixlafen.music.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlafen.music.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ixlafen.music.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.ixlafen.music.AudioCache.action.DELETE")) {

            // deleteItem returns false for a missing FROM_URI.
            deleteItem(intent.getStringExtra("com.ixlafen.music.extra.FROM_URI"));
        }

        // The boolean results of download and deleteItem are not used here; callers learn the
        // outcome from broadcasts.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no result can reach this instance after its map is
        // detached.
        if (downloaderReceiver != null) {
           broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name lets the final saveIfChanged start a save of the current file even
            // when one was in flight.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if it has changed.
        saveIfChanged();

        // Detach the listeners from the map
        if (cacheMap != null) {
            // Detaching the listeners keeps the map's later changes from reaching a destroyed
            // service through the shared registry.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on the callback methods return their defaults. The map stays in cacheMaps if
        // it was registered.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Mirrors FileDownloader results into the current map and into AudioCache broadcasts. A result
     * is handled when it names the current cache, or when its URL is already in the current map.
     * DOWNLOADED results for other caches are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String audioCacheFile = intent.getStringExtra("com.ixlafen.music.extra.AUDIO_CACHE_FILENAME");
            // A result without AUDIO_CACHE_FILENAME counts as not current.
            final boolean isCurrent = audioCacheFile != null ? audioCacheFile.equals(currentFile) : false;

            if ("com.ixlafen.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String url = intent.getStringExtra("com.ixlafen.music.extra.FROM_URI");
                // Applies only to downloads of the current cache, or to URLs this map already
                // holds.
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {

                    final String path = intent.getStringExtra("com.ixlafen.music.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Another cache's download is not counted, so it is not marked pending.
                    if (isCurrent) {
                        // A URL from another cache is not added, since download never counted it
                        // in activeDownloads.
                        addPendingUrl(url);
                    }

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlafen.music.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixlafen.music.extra.FROM_URI", url);
                    broadcast.putExtra("com.ixlafen.music.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if("com.ixlafen.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String url = intent.getStringExtra("com.ixlafen.music.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.contains(url)) {

                        final String path = intent.getStringExtra("com.ixlafen.music.extra.TO_PATH");

                        // The entry is marked saved before its status changes, so listeners
                        // notified of DOWNLOADED see isDownloaded already true.
                        cacheMap.setSaved(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // Autoplay needs both the AUTOPLAY flag and a PendingIntent. A
                        // PendingIntent cancelled in the meantime is ignored.
                        if (intent.getBooleanExtra("com.ixlafen.music.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.ixlafen.music.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignore
                                }
                            }
                        }

                        // Computed before the URL is removed from pendingUrls, because the removal
                        // would make isPending false.
                        boolean decrementActiveDownloads = isCurrent || isPending(url);

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(url, path);

                        // For example, two started downloads make the count 2. The first
                        // DOWNLOADED lowers it to 1 and nothing else happens. The second lowers it
                        // to 0, which saves a dirty map and removes the notification.
                        if (decrementActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true also removes the ongoing download notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // Forward downloads for other caches to the updater
                    if (!isCurrent) {
                        // A download for another cache whose URL is also in this map is both
                        // recorded above and forwarded here.
                        final String path = intent.getStringExtra("com.ixlafen.music.extra.TO_PATH");
                        if (audioCacheFile != null && audioCacheFile.length() > 0 &&
                                url != null && url.length() > 0 &&
                                path != null && path.length() > 0) {

                            // An explicit intent to AudioCacheUpdater, so the other cache file
                            // records the download. It is started as a foreground service.
                            Intent updater = new Intent("com.ixlafen.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                                // among them, before the explicit name, KEY and PATH are added.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.ixlafen.music.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updater.putExtra("com.ixlafen.music.extra.KEY", url);
                            updater.putExtra("com.ixlafen.music.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }

                return;
            }

            if ("com.ixlafen.music.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String url = intent.getStringExtra("com.ixlafen.music.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {

                    // Both counts default to 0 when absent. setProgress takes ints, so both are
                    // cast.
                    long progress = intent.getLongExtra("com.ixlafen.music.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixlafen.music.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.ixlafen.music.extra.TO_PATH");
                    // Shows only the last path segment in the notification text.
                    String name = path != null ? getFileName(path) : "";

                    Notification notification = getNotificationBuilder()
                                    .setContentText(name)
                                    .setProgress((int)total, (int)progress, false)
                                    .build();

                    // Posts under the id used by startForeground, which replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.ixlafen.music.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra("com.ixlafen.music.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {

                    // The status changes even for a URL that is not counted, so the map reflects
                    // the cancel.
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);

                    // Only current or pending downloads are uncounted, matching the downloads that
                    // download added to activeDownloads.
                    if (isCurrent || isPending(url)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.ixlafen.music.FileDownloader.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra("com.ixlafen.music.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {

                    // The downloader's message is broadcast when present, otherwise a generic
                    // ERROR.
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.ixlafen.music.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(url, errorMessage);
                    } else {
                        broadcastGenericError();
                    }

                    // Same uncounting as for a cancel: the pending entry is dropped, the count is
                    // lowered, and at zero the map is saved if dirty and the foreground ends.
                    if (isCurrent || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles saver results only for the name in savingFile; results for any other name are
     * ignored. Each handled result clears savingFile and starts a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.ixlafen.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("com.ixlafen.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    // Marks the map clean as of the save's start, so changes made while it ran
                    // still count as activity.
                    lastSaveTime = intent.getLongExtra("com.ixlafen.music.extra.TIMESTAMP",
                            System.currentTimeMillis());

                    // Tells listeners which cache file was written.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlafen.music.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixlafen.music.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFile = "";

                    // A load requested while a save runs waits for the save's result, whether it
                    // succeeded, was cancelled or failed.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

                return;
            }

            if ("com.ixlafen.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlafen.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

                return;
            }

            if ("com.ixlafen.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.ixlafen.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

                return;
            }

        }
    }

    /**
     * Handles loader results. A merge-and-delete load folds another file's map into the current
     * cache. A load of the current file adopts its map, and a load of any other file only reports
     * it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.ixlafen.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("com.ixlafen.music.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    // Do we merge the cache map into the current one?
                    if (intent.getBooleanExtra("com.ixlafen.music.extra.MERGE_AND_DELETE", false)) {

                        // Stays false when the loaded name is the current file or no map was
                        // registered for it, in which case nothing is broadcast.
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {

                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {

                                // The loaded map becomes current, so it takes this service's
                                // listeners.
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;

                                if (cacheMap != AudioCacheService.this.cacheMap &&
                                    AudioCacheService.this.cacheMap != null) {
                                    // The current map's entries are merged into the loaded map,
                                    // which then replaces it.
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = cacheMap;

                                // The merged map is registered under the current file's name, and
                                // the loaded name is removed from the registry further down.
                                registerCacheMap(currentFile, AudioCacheService.this.cacheMap);

                                // Now delete the cache file
                                File f = getFileStreamPath(filename);
                                final String localPath = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean returnValue) {
                                            // Nothing to do
                                        }
                                    });
                                    deleter.execute(localPath);
                                }

                                // and prevent it being reloaded
                                markNotFound(AudioCacheService.this, filename);

                                // Remove it from the registered maps
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // The merge counts as activity, so the next saveIfChanged writes the
                        // merged map under the current name.
                        if (merged) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFile)) {

                        // Adopts the map registered under the current name and merges the previous
                        // map's entries into it.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFile is cleared in this branch and the next one; the merge branch
                        // leaves it as it was.
                        loadingFile = "";

                    } else if (filename.equals(loadingFile)) {

                        // Another file's map is only registered, for a later switch to it.
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }

                return;
            }

            if ("com.ixlafen.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlafen.music.extra.FILENAME");
                // A cancellation for any name other than loadingFile is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }

                return;
            }

            if ("com.ixlafen.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String filename = intent.getStringExtra("com.ixlafen.music.extra.FILENAME");

                // Mark the file as not found
                if (intent.getBooleanExtra("com.ixlafen.music.extra.MERGE_AND_DELETE", false)) {

                    // A merge load whose file is missing is only flagged, with no error broadcast
                    // and no change to loadingFile.
                    markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }

                return;
            }

            if ("com.ixlafen.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlafen.music.extra.FILENAME");

                // Errors from merge-and-delete loads are not reported.
                if (!intent.getBooleanExtra("com.ixlafen.music.extra.MERGE_AND_DELETE", false)) {

                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which are keyed by KEY. A SAVED result is broadcast as
     * DOWNLOADED. Its count is released only when the key is pending here, and cancels and errors
     * are handled only for pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String key = intent.getStringExtra("com.ixlafen.music.extra.KEY");
            if ("com.ixlafen.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.ixlafen.music.extra.PATH");

                    // Perform autoplay
                    if (intent.getBooleanExtra("com.ixlafen.music.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.ixlafen.music.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore
                            }
                        }
                    }

                    // Taken before the key is removed from pendingUrls, since the removal would
                    // make isPending false.
                    boolean decrementActiveDownloads = isPending(key);

                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    // Broadcast the save as a DOWNLOADED message
                    broadcastDownloaded(key, path);

                    // Decrement active downloads only if the key was pending in this service
                    if (decrementActiveDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.ixlafen.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // Only pending keys release a count, so updater jobs for keys this service never
                // counted leave activeDownloads alone.
                if (key != null && key.length() > 0 && isPending(key)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("com.ixlafen.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // Same as a cancel. No error broadcast is sent for an updater failure.
                if (key != null && key.length() > 0 && isPending(key)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

        }
    }
}
