package com.ixlafen.music;

import static com.ixlafen.music.AudioCacheStart.ACTION;
import static com.ixlafen.music.AudioCacheStart.BROADCAST;
import static com.ixlafen.music.AudioCacheStart.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What AudioCacheService does, hosted by AudioCacheStart as the start command hosts it. Each test
 * names its own cache file, since registered maps outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final AudioCacheStart host = new AudioCacheStart();
    private HttpServer server;

    /** What the server sends for a path: its own bytes for .mp3, HTML otherwise, 404 for "missing". */
    private static byte[] body(String path) {
        // A .mp3 body is its path five thousand times: /a.mp3 gives 30,000 bytes, more than one
        // 8192-byte read.
        return path.endsWith(".mp3") ? path.repeat(5000).getBytes() : "<html></html>".getBytes();
    }

    @Before
    public void serve() throws IOException {
        // Port 0 takes a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // missing.mp3 still gets audio bytes and type, so only the 404 fails it.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() throws InterruptedException {
        host.finish();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Extras come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Intent action(String action, String... extras) {
        Intent intent = new Intent(ACTION + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        return intent;
    }

    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // Only the action is compared, so one name gathers that broadcast from every service,
            // e.g. ERROR from loader and downloader.
            if (intent.getAction().equals(BROADCAST + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    private int started(Class<?> service) {
        int count = 0;
        for (Intent intent : host.started) {
            // Counted by component class, so repeated starts of one service add up.
            count += intent.getComponent().getClassName().equals(service.getName()) ? 1 : 0;
        }
        return count;
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(EXTRA + name);
    }

    @Test
    public void startMakesTheChannelAndRegistersTheReceivers() throws Exception {
        AudioCacheCallback callback = host.create("start");

        assertNotNull(application.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        assertNotNull(callback);
        // Setting the current file started its loader, whose FILE_NOT_FOUND reached the receiver.
        assertEquals(1, started(AudioCacheLoader.class));
        assertEquals(1, broadcasts("ERROR").size());
    }

    @Test
    public void itemStateIsKeptAndEachStatusChangeBroadcast() throws Exception {
        AudioCacheCallback callback = host.create("items");

        // A new entry counts as the first status change.
        callback.setItemStatus("x", CacheItem.Status.QUEUED);
        host.send(action("SET_ITEM", "FILE", "x", "STATUS", "ERROR"));
        // Already ERROR from SET_ITEM, so no third change is broadcast.
        callback.setItemStatus("x", CacheItem.Status.ERROR);
        callback.updateProgress("x", 40);
        callback.setItemSaved("x", true);
        host.run();

        List<Intent> changes = broadcasts("STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("x", extra(changes.get(1), "FILE"));
        assertEquals("ERROR", extra(changes.get(1), "STATUS"));
        assertTrue(callback.hasItem("x"));
        assertFalse(callback.hasItem("y"));
        assertEquals(CacheItem.Status.ERROR, callback.getItem("x").getStatus());
        assertEquals(40, callback.getItem("x").getProgress());
        // Downloaded follows the saved flag alone, with no file on disk.
        assertTrue(callback.isDownloaded("x"));
        assertEquals("", callback.getLocalPath("y"));
    }

    @Test
    public void downloadFetchesEachFileThenSavesTheMap() throws Exception {
        AudioCacheService service = host.create("downloads");
        // From Android 12 a PendingIntent must state its mutability.
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        host.send(action("DOWNLOAD", "FROM_URI", url("/a.mp3")));
        // Only this download carries autoplay, and the count below expects it sent once.
        assertTrue(service.download(url("/b.mp3"), false, true, autoplay));
        host.run();

        List<Intent> downloaded = broadcasts("DOWNLOADED");
        assertEquals(2, downloaded.size());
        for (Intent intent : downloaded) {
            String path = extra(intent, "TO_PATH");
            assertEquals(service.getLocalPath(extra(intent, "FROM_URI")), path);
            // The file holds the server's body for the URL's path.
            assertArrayEquals(body(extra(intent, "FROM_URI").substring(url("").length())),
                    Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isDownloaded(extra(intent, "FROM_URI")));
        }
        assertEquals(1, shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> "test.AUTOPLAY".equals(intent.getAction())).count());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("downloads", extra(broadcasts("SAVED").get(0), "FILENAME"));
    }

    @Test
    public void refusedDownloadsEndInErrors() throws Exception {
        AudioCacheService service = host.create("refused");

        host.send(action("DOWNLOAD", "FROM_URI", url("/page.html")));
        host.send(action("DOWNLOAD", "FROM_URI", url("/missing.mp3")));

        List<Intent> errors = broadcasts("ERROR");
        // The first is the current file's FILE_NOT_FOUND.
        assertEquals(3, errors.size());
        // The HTML page answers 200, so its error names the content type.
        assertTrue(extra(errors.get(1), "ERROR_MESSAGE").contains("text/html"));
        assertEquals(url("/page.html"), extra(errors.get(1), "FILE"));
        assertTrue(extra(errors.get(2), "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/missing.mp3")).getStatus());
        // The 404 fails before the output file is opened, so nothing is left at the allocated
        // path.
        assertFalse(new File(service.getLocalPath(url("/missing.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedDownloadIsAnsweredFromTheCache() throws Exception {
        AudioCacheService service = host.create("cached");

        host.send(action("DOWNLOAD", "FROM_URI", url("/a.mp3")));
        host.send(action("DOWNLOAD", "FROM_URI", url("/a.mp3")));

        // The second request finds a.mp3 downloaded and starts no FileDownloader.
        assertEquals(1, started(FileDownloader.class));
        assertEquals(service.getLocalPath(url("/a.mp3")), extra(broadcasts("ALREADY_IN_CACHE").get(0), "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = host.create("first");

        service.download(url("/c.mp3"), false, false, null);
        // Switching files before the download ends sends its result to AudioCacheUpdater, which
        // writes it into the file of first.
        service.setCurrentFile("second", false);
        host.run();

        assertEquals(1, started(AudioCacheUpdater.class));
        assertTrue(AudioCacheMap.read(application.getFileStreamPath("first")).isDownloaded(url("/c.mp3")));
        // The map of second does not hold c.mp3.
        assertFalse(service.hasItem(url("/c.mp3")));
        assertEquals(url("/c.mp3"), extra(broadcasts("DOWNLOADED").get(0), "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesOnlyADownloadedFile() throws Exception {
        AudioCacheService service = host.create("delete");
        host.send(action("DOWNLOAD", "FROM_URI", url("/d.mp3")));
        String path = service.getLocalPath(url("/d.mp3"));

        host.send(action("DELETE", "FROM_URI", url("/d.mp3")));

        assertFalse(new File(path).exists());
        Intent deleted = broadcasts("DELETED").get(0);
        assertEquals(url("/d.mp3"), extra(deleted, "FROM_URI"));
        assertEquals(path, extra(deleted, "TO_PATH"));
        assertFalse(service.isDownloaded(url("/d.mp3")));

        int count = host.broadcasts.size();
        // A second delete finds nothing downloaded: it returns false and sends no broadcast.
        assertFalse(service.deleteItem(url("/d.mp3")));
        host.run();
        assertEquals(count, host.broadcasts.size());
    }

    @Test
    public void savedCacheIsLoadedBackAsTheCurrentFile() throws Exception {
        AudioCacheService service = host.create("saved");
        host.send(action("DOWNLOAD", "FROM_URI", url("/e.mp3")));
        String path = service.getLocalPath(url("/e.mp3"));
        int saves = started(AudioCacheSaver.class);

        Intent onlyIfChanged = action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing changed since the download's save, so ONLY_IF_CHANGED starts no saver, while a
        // plain SAVE_CACHE does.
        host.send(onlyIfChanged);
        assertEquals(saves, started(AudioCacheSaver.class));
        host.send(action("SAVE_CACHE"));
        assertEquals(saves + 1, started(AudioCacheSaver.class));
        // One SAVED per saver start, so the index saves picks the new one.
        assertEquals("saved", extra(broadcasts("SAVED").get(saves), "FILENAME"));
        host.finish();

        // Registered maps outlive the host, so the map is unregistered and create must read the
        // file.
        AudioCacheService.registerCacheMap("saved", null);
        int seen = host.broadcasts.size();
        service = host.create("saved");

        // The first broadcast after create is the loader's LOADED.
        assertEquals(BROADCAST + "LOADED", host.broadcasts.get(seen).getAction());
        assertEquals(path, service.getLocalPath(url("/e.mp3")));
        assertTrue(service.isDownloaded(url("/e.mp3")));
    }

    @Test
    public void loadOfAMissingOrUnreadableFileGivesAnError() throws Exception {
        host.create("load");
        try (FileWriter writer = new FileWriter(application.getFileStreamPath("unreadable"))) {
            // One field only, so the read throws and the loader sends ERROR.
            writer.write("no tabs in this line\n");
        }

        // absent has no file, so FILE_NOT_FOUND comes back, counted as ERROR.
        host.send(action("LOAD_CACHE", "FILENAME", "absent"));
        host.send(action("LOAD_CACHE", "FILENAME", "unreadable"));

        // The first is the current file's FILE_NOT_FOUND.
        assertEquals(3, broadcasts("ERROR").size());
        assertTrue(broadcasts("LOADED").isEmpty());
    }

    @Test
    public void mergeAdoptsTheOtherFileAndDeletesIt() throws Exception {
        AudioCacheService service = host.create("other");
        // READY on a new entry still creates it, as hasItem below needs.
        service.setItemStatus("from other", CacheItem.Status.READY);
        // Writes other to disk for the loader to read.
        host.send(action("SAVE_CACHE"));
        service.setCurrentFile("merged", false);
        service.setItemStatus("from merged", CacheItem.Status.READY);

        // Started directly with MERGE_AND_DELETE, which the loader hands back in its broadcast.
        application.startService(new Intent(application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();

        assertEquals("other", extra(broadcasts("LOADED").get(0), "FILENAME"));
        assertTrue(service.hasItem("from other"));
        assertTrue(service.hasItem("from merged"));
        // The current map stays registered under merged; the other's entries are added to it.
        assertEquals(service.cacheMap, AudioCacheService.getCacheMap("merged"));
        assertFalse(application.getFileStreamPath("other").exists());

        // The other file is gone, so loading it again gives no second LOADED.
        host.send(action("LOAD_CACHE", "FILENAME", "other"));
        assertEquals(1, broadcasts("LOADED").size());
    }
}
