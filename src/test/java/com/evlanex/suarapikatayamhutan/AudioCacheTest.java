/*
 * Drives AudioCacheService under Robolectric as a client would. The service starts
 * AudioCacheLoader, AudioCacheSaver and FileDownloader as started services. runNext pops each one
 * in start order, checks its class, runs its onHandleIntent on the test thread and idles the main
 * looper so the broadcasts land. A local HttpServer serves AUDIO, with status and content type
 * chosen by the path prefix. setUp always leaves a.dat loaded from a missing file, so each test
 * begins with an empty cache whose LOADED broadcast is still unread.
 */
package com.evlanex.suarapikatayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cache as a client uses it: AudioCacheService starts the loader, saver and downloader, the
 * test runs them and delivers their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix of every action and extra name the tests look for.
     */
    private static final String P = "com.evlanex.suarapikatayamhutan";
    /**
     * 20000 bytes, filled with 7 in setUp; the downloaded file is compared with it byte for byte.
     * It is longer than 8192, so the slow path can split it.
     */
    private static final byte[] AUDIO = new byte[20000];

    private Application app;
    private AudioCacheService service;
    private HttpServer server;
    private String base;
    /**
     * firstChunkSent is released by the server thread once the first 8192 bytes are flushed;
     * cancelSent holds that thread until the test has delivered the cancel.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch cancelSent = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setConnected(true);
        // AsyncTasks started by the code under test run their background work on the calling
        // thread, so only looper idling decides when their results arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always AUDIO.length, also for /page and /broken, so a refusal
            // must come from the type or the status, not from a short body.
            exchange.sendResponseHeaders(path.startsWith("/broken") ? 500 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow path stops after the first chunk and waits up to 5 s for the test, so
                // the download is certainly mid-way when the cancel arrives.
                if (path.startsWith("/slow")) {
                    out.write(AUDIO, 0, 8192);
                    out.flush();
                    firstChunkSent.countDown();
                    cancelSent.await(5, TimeUnit.SECONDS);
                    out.write(AUDIO, 8192, AUDIO.length - 8192);
                } else {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The service is created directly, not bound; the loader that requestCache starts is run
        // at once by runNext.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.requestCache("a.dat");
        runNext(AudioCacheLoader.class);
    }

    @After
    public void tearDown() {
        // Releases a slow handler that may still be waiting, so stop(0) does not leave a thread
        // blocked for 5 s.
        cancelSent.countDown();
        server.stop(0);
    }

    private void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the disconnected case, which NetworkUtils.isAvailable reports
        // as false in the last test.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service AudioCacheService started, which must be of the given class. */
    private <T extends IntentService> Intent runNext(Class<T> type) {
        // Intents come off in start order, and the class check fails the test when another service
        // was started first, so each runNext also pins the order of steps.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Through the generic type only IntentService's protected onHandleIntent is visible, hence
        // reflection; calling it here skips the IntentService worker thread, so the work finishes
        // before idle.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(type, intent).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        idle();
        return intent;
    }

    /** The actions of the AudioCache broadcasts sent so far, which are then cleared. */
    private List<String> cacheBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(P + ".AudioCache.broadcast.")) {
                actions.add(intent.getAction().substring((P + ".AudioCache.broadcast.").length()));
            }
        }
        // Clearing makes each call return only what was sent since the previous one; tests also
        // call it just to discard.
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    /**
     * Does not clear; returns the latest broadcast with that action, or null when none was sent.
     */
    private Intent lastBroadcast(String name) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + ".AudioCache.broadcast." + name).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void switchingCachesSavesTheLoadedOneThenLoadsTheOther() throws Exception {
        // setUp loaded a.dat from a missing file: an empty cache.
        assertEquals(Arrays.asList("LOADED"), cacheBroadcasts());
        assertFalse(service.contains(base + "x.mp3"));
        service.setItem(base + "x.mp3", 1200, CacheItem.Status.PAUSED);
        assertEquals(Arrays.asList("STATUS_CHANGE"), cacheBroadcasts());

        // Switching files saves the loaded one first, as the FILENAME extra shows, and then loads
        // the new one; b.dat does not hold x.mp3.
        service.requestCache("b.dat");
        Intent save = runNext(AudioCacheSaver.class);
        assertEquals("a.dat", save.getStringExtra(P + ".extra.FILENAME"));
        runNext(AudioCacheLoader.class);
        assertEquals(Arrays.asList("SAVED", "LOADED"), cacheBroadcasts());
        assertFalse(service.contains(base + "x.mp3"));

        // Coming back saves b.dat and reloads a.dat, which restores the item PAUSED with progress
        // 1200.
        service.requestCache("a.dat");
        assertEquals("b.dat", runNext(AudioCacheSaver.class).getStringExtra(P + ".extra.FILENAME"));
        runNext(AudioCacheLoader.class);
        assertEquals(CacheItem.Status.PAUSED, service.getStatus(base + "x.mp3"));
        assertEquals(1200, service.getItem(base + "x.mp3").progress);

        // The loaded map tells the service of status changes, which it broadcasts.
        cacheBroadcasts();
        service.setStatus(base + "x.mp3", CacheItem.Status.PLAYING);
        Intent change = lastBroadcast("STATUS_CHANGE");
        assertEquals("PLAYING", change.getStringExtra(P + ".extra.STATUS"));
        assertEquals(base + "x.mp3", change.getStringExtra(P + ".extra.FILE"));

        // An unreadable file is an error, and the loaded cache stays.
        Files.write(new File(app.getFilesDir(), "c.dat").toPath(), "not json".getBytes("UTF-8"));
        // c.dat holds text that is not JSON. The saver still stores the current file (SAVED), the
        // loader then fails with ERROR, and x.mp3 still being present shows the service kept its
        // previous map.
        cacheBroadcasts();
        service.requestCache("c.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertEquals(Arrays.asList("SAVED", "ERROR"), cacheBroadcasts());
        assertTrue(service.contains(base + "x.mp3"));
    }

    @Test
    public void downloadCachesTheFileAndDeleteRemovesIt() throws Exception {
        String url = base + "song.mp3";
        cacheBroadcasts();
        // Returns true once the item is queued; the status is QUEUED before any downloader has
        // run.
        assertTrue(service.download(url, false, true));
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(url));
        Intent request = runNext(FileDownloader.class);
        assertEquals("audio/*", request.getStringExtra(P + ".extra.ACCEPT_HEADER"));
        // download and one downloader run together send exactly this sequence.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"),
                cacheBroadcasts());
        File file = new File(service.getPath(url));
        // The cached file keeps the URL's .mp3 extension.
        assertTrue(file.getName().endsWith(".mp3"));
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(file.toPath())));
        assertTrue(service.getItem(url).downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(url));

        // A non-forced request for a downloaded file starts no service, answers ALREADY_IN_CACHE
        // and sets the status to READY.
        assertTrue(service.download(url, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), cacheBroadcasts());
        assertEquals(CacheItem.Status.READY, service.getStatus(url));
        // A forced download goes to the downloader, which may replace the file.
        assertTrue(service.download(url, true, false));
        // Forcing sets the OVERWRITE extra on the downloader request.
        assertTrue(runNext(FileDownloader.class).getBooleanExtra(P + ".extra.OVERWRITE", false));

        // deleteFile returns true at once; the file is checked gone and DELETED seen only after
        // the main looper is idled.
        assertTrue(service.deleteFile(url));
        idle();
        assertFalse(file.exists());
        assertEquals(url, lastBroadcast("DELETED").getStringExtra(P + ".extra.FROM_URI"));
        // After deletion the URL no longer counts as cached.
        assertFalse(service.isCached(url));

        // Without a network nothing is queued.
        setConnected(false);
        assertFalse(service.download(url, false, false));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String url = base + "song.mp3";
        service.download(url, false, false);
        runNext(FileDownloader.class);
        File file = new File(service.getPath(url));
        assertTrue(service.deleteFile(url));
        service.onDestroy();
        idle();
        assertFalse(file.exists());
        assertEquals(url, lastBroadcast("DELETED").getStringExtra(P + ".extra.FROM_URI"));
    }

    @Test
    public void refusedOrFailedDownloadsEndInError() throws Exception {
        // page.mp3 is served as text/html with 200, and broken.mp3 as audio/mpeg with 500. Both
        // must end in ERROR, with downloaded false and no file left.
        for (String name : new String[] {"page.mp3", "broken.mp3"}) {
            String url = base + name;
            cacheBroadcasts();
            service.download(url, false, false);
            runNext(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, service.getStatus(url));
            assertFalse(service.getItem(url).downloaded);
            assertFalse(new File(service.getPath(url)).exists());
            String message = lastBroadcast("ERROR").getStringExtra(P + ".extra.ERROR_MESSAGE");
            // The message is also the assertion text, so a failure shows what was reported; it
            // must name the cause, the type or the status code.
            assertTrue(message, message.contains(name.equals("page.mp3") ? "text/html" : "500"));
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "slow.mp3";
        service.download(url, false, false);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The downloader blocks on the slow server, so it runs on its own thread while the test
        // thread sends the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(firstChunkSent.await(5, TimeUnit.SECONDS));
        // Idling before the check lets main-looper work queued by the worker thread run.
        idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getStatus(url));

        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + ".FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel reaches the same instance while its onHandleIntent is still running on the
        // worker thread; startId 2 follows the first start.
        downloader.onStartCommand(cancel, 0, 2);
        cancelSent.countDown();
        // The timeout keeps a hung download from hanging the test run; the asserts after it then
        // fail instead.
        worker.join(5000);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(url));
        assertFalse(service.getItem(url).downloaded);
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void networkUtilsFollowConnectivityAndSettings() {
        // The defaults are connected, keep_cache on and auto_download off; after the default
        // preferences are committed and the network removed, all three flip.
        assertTrue(NetworkUtils.isAvailable());
        assertTrue(NetworkUtils.isKeepCacheEnabled());
        assertFalse(NetworkUtils.isAutoDownloadEnabled());
        setConnected(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("keep_cache", false).putBoolean("auto_download", true).commit();
        assertFalse(NetworkUtils.isAvailable());
        assertFalse(NetworkUtils.isKeepCacheEnabled());
        assertTrue(NetworkUtils.isAutoDownloadEnabled());
    }
}
