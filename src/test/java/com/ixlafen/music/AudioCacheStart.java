package com.ixlafen.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start. Robolectric stands in for Android, and this class does Android's part: it creates
 * AudioCacheService, binds it, sets its current cache file through the binder (-Dcache.file,
 * default "audio_cache"), sends it the intents of -Dintents, runs each service that the code
 * starts, lets local broadcasts and background work finish, prints every AudioCache broadcast with
 * its extras, and destroys the service:
 *
 *   mvn -q test -Dtest=AudioCacheStart -Dintents="DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3; SAVE_CACHE"
 *
 * Actions and extras are short for com.ixlafen.music.AudioCache.action.* and
 * com.ixlafen.music.extra.*; true and false are booleans. The default test run leaves this class
 * out; the tests use its host part.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

    static final String ACTION = "com.ixlafen.music.AudioCache.action.";
    static final String BROADCAST = "com.ixlafen.music.AudioCache.broadcast.";
    static final String EXTRA = "com.ixlafen.music.extra.";

    /** Every AudioCache broadcast seen, in order. */
    final List<Intent> broadcasts = new ArrayList<>();
    /** Every service intent that the code started. */
    final List<Intent> started = new ArrayList<>();
    boolean print;

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) {
                System.out.println(describe(intent));
            }
        }
    };

    @Test
    public void start() throws Exception {
        // Only this entry point prints; tests just collect broadcasts.
        print = true;
        create(System.getProperty("cache.file", "audio_cache"));
        for (Intent intent : parse(System.getProperty("intents", ""))) {
            send(intent);
        }
        finish();
    }

    /**
     * Creates and starts the service, binds it and sets its current cache file.
     */
    @SuppressWarnings("unchecked")
    AudioCacheService create(String currentFile) throws InterruptedException {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED",
                "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        send(new Intent(ACTION + "START"));
        AudioCacheService service = ((ServiceBinder<AudioCacheService>)
                controller.get().onBind(new Intent(application, AudioCacheService.class))).getService();
        service.setCurrentFile(currentFile, false);
        run();
        return service;
    }

    void send(Intent intent) throws InterruptedException {
        // Start ids count up from 1 across all sends, including the START sent in create.
        controller.withIntent(intent).startCommand(0, ++startId);
        run();
    }

    /**
     * Destroys the service, lets what it started finish, and stops listening.
     */
    void finish() throws InterruptedException {
        // The destroy comes before run so that work started during shutdown still runs.
        controller.destroy();
        run();
        // Unregistering only after run keeps broadcasts sent while the service shuts down.
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
    }

    /**
     * Runs each service started meanwhile, as Android would, until none is running, no
     * AsyncTask is left and the main looper is idle.
     */
    void run() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean busy = true;
        while (busy) {
            // Local broadcasts are posted to the main looper, so idling it delivers them to the
            // receiver.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;

            Intent next;
            while ((next = shadowOf(application).getNextStartedService()) != null) {
                started.add(next);
                running.add(startService(next));
                busy = true;
            }

            for (Iterator<ServiceController<? extends Service>> it = running.iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> service = it.next();
                // Android would destroy a service after stopSelf; this does the same and drops it
                // from running.
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    it.remove();
                }
                // Any entry still in running keeps the loop going, so run returns only once every
                // started service has stopped itself.
                busy = true;
            }

            // Background work may still be queued or running, and its results come back through
            // the main looper, so both are checked before returning.
            busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty() ||
                    !shadowOf(Looper.getMainLooper()).isIdle();
            if (busy) {
                // This gives the pool threads time to make progress before the looper is idled
                // again.
                Thread.sleep(5);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> startService(Intent intent) {
        try {
            // Only explicit intents can be run here; the component names the class to build.
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each started service gets a fresh controller, so its first start id is always 1.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * "DOWNLOAD FROM_URI=http://host/a.mp3 AUTOPLAY=false; SAVE_CACHE" gives two intents.
     */
    static List<Intent> parse(String text) {
        List<Intent> intents = new ArrayList<>();
        for (String command : text.split(";")) {
            String[] words = command.trim().split("\\s+");
            // An empty command, as from "" or "a;;b", yields no intent.
            if (words[0].length() > 0) {
                Intent intent = new Intent(ACTION + words[0]);
                for (int i = 1; i < words.length; i++) {
                    int equals = words[i].indexOf('=');
                    String key = EXTRA + words[i].substring(0, equals);
                    String value = words[i].substring(equals + 1);
                    // Only exactly "true" or "false" become booleans; numbers and other text stay
                    // strings.
                    if (value.equals("true") || value.equals("false")) {
                        intent.putExtra(key, Boolean.parseBoolean(value));
                    } else {
                        intent.putExtra(key, value);
                    }
                }
                intents.add(intent);
            }
        }
        return intents;
    }

    static String describe(Intent intent) {
        // The filter admits only BROADCAST actions, so the prefix is always present.
        StringBuilder text = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
        if (intent.getExtras() != null) {
            // Keys are sorted so that the printed line is the same from run to run.
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                text.append(' ').append(key.substring(EXTRA.length())).append('=')
                        .append(intent.getExtras().get(key));
            }
        }
        return text.toString();
    }
}
