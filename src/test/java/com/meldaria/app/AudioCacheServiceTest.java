/*
 * Robolectric tests that drive AudioCacheService both through start intents and through its local
 * binder, while recording every local broadcast it sends. Setup mounts external storage and makes
 * AsyncTasks run on the calling thread. start() delivers an action and drains the main looper.
 * runStarted() takes the next service the app started and runs that IntentService worker
 * synchronously, so each test steps by hand through the downloader, saver, loader and updater
 * hand-offs in the order the service queued them. A loopback HTTP server gives the download tests
 * real responses.
 */
package com.meldaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions, broadcasts and extras are these prefixes plus a suffix, e.g. ACTION + "DOWNLOAD" or
     * EXTRA + "FROM_URI".
     */
    private static final String ACTION = "com.meldaria.app.AudioCache.action.";
    private static final String BROADCAST = "com.meldaria.app.AudioCache.broadcast.";
    private static final String EXTRA = "com.meldaria.app.extra.";
    /**
     * The .invalid domain never resolves, so this key is only usable as a map key and never for a
     * real download.
     */
    private static final String KEY = "http://example.invalid/music/song.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Local broadcasts are delivered from the main looper, so this list fills only after that
     * looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Stays null unless a test calls serve(), hence the null check in stop().
     */
    private HttpServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void startAndBind() {
        // External storage must be mounted before the service is created, since its cache
        // directory lies under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Running AsyncTasks inline means their work and results finish inside the call that
        // starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final IntentFilter filter = new IntentFilter();
        // Every broadcast suffix the tests read must be listed here, or it is silently left out of
        // the recording.
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        // A broadcast carrying the default category matches only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
                .create().startCommand(0, 1);
        // The binder is asked for directly rather than bound through a connection; the unchecked
        // cast is needed because LocalBinder is generic.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void stop() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) server.stop(0);
    }

    /**
     * Every later command reuses start id 2; the looper is idled afterwards so any broadcasts are
     * recorded before the test asserts.
     */
    private void start(String action, Intent extras) {
        controller.withIntent(new Intent(ACTION + action).putExtras(extras)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the next intent that the app started to its worker, as Android would. */
    private <T extends IntentService> void runStarted(Class<T> worker) {
        // Started services are consumed in queue order, and the class check fails the test if the
        // service started a different worker next.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(worker.getName(), intent.getComponent().getClassName());
        // The worker's handleIntent runs on the test thread, so its effects are complete on
        // return; only its broadcasts still wait for the idle below.
        Robolectric.buildIntentService(worker, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the given extra from every broadcast with that action, in send order; a broadcast
     * lacking the extra contributes null.
     */
    private List<String> received(String name, String extra) {
        final List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) values.add(intent.getStringExtra(EXTRA + extra));
        }
        return values;
    }

    /**
     * Matches on the FILE extra alone, whatever the action, so statuses from different broadcast
     * kinds are interleaved in send order.
     */
    private List<String> statusesOf(String key) {
        final List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (key.equals(intent.getStringExtra(EXTRA + "FILE"))) statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return statuses;
    }

    /**
     * Writes the file's own name as its content, e.g. "song.mp3"; a parent directory in the name
     * must already exist.
     */
    private File file(String name) throws Exception {
        final File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), name.getBytes("UTF-8"));
        return file;
    }

    /** Serves the request path as the body: text/html for *.html, 404 for missing*, else audio. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = path.getBytes("UTF-8");
            // "/page.html" is served as text/html with status 200, "/missing.mp3" as audio with
            // status 404, and "/b.mp3" as audio whose 6-byte body is "/b.mp3".
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void boundClientsReadAndChangeTheCache() {
        // Only the status-setting calls broadcast here; setProgress and setCached add nothing to
        // the status list, and progress 40 is overwritten by 50.
        service.setStatus(KEY, CacheItem.Status.QUEUED);
        service.setProgressStatus(KEY, 40, CacheItem.Status.DOWNLOADING);
        service.setProgress(KEY, 50);
        service.setCached(KEY, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("QUEUED", "DOWNLOADING"), statusesOf(KEY));
        assertEquals(50, service.getCacheItem(KEY).progress);
        assertTrue(service.isInCache(KEY));
        assertTrue(service.hasEntry(KEY));
        assertFalse(service.hasEntry("http://example.invalid/other.mp3"));
        // An unknown key yields an empty path, not null.
        assertEquals("", service.getFilePath("http://example.invalid/other.mp3"));
        assertTrue(service.getCacheDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        final String base = serve();
        final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // The first download goes through a start intent with autoplay, the second through the
        // binder; each queues its own FileDownloader run, in that order.
        start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", base + "/a.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        assertTrue(service.download(base + "/b.mp3"));
        runStarted(FileDownloader.class);
        runStarted(FileDownloader.class);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(base + "/a.mp3"));
        assertEquals(List.of(base + "/a.mp3", base + "/b.mp3"), received("DOWNLOADED", "FROM_URI"));
        assertEquals("a.mp3", service.getFileName(base + "/a.mp3"));
        // The cached file holds exactly the request path, proving the response body was stored.
        assertEquals("/b.mp3", new String(Files.readAllBytes(new File(service.getFilePath(base + "/b.mp3")).toPath()), "UTF-8"));
        assertTrue(service.isInCache(base + "/b.mp3"));
        // Local broadcasts never reach the application's broadcast list, so entry 0 is the
        // autoplay pending intent firing.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URI reports ALREADY_IN_CACHE, stops the foreground state
        // and starts no worker.
        start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", base + "/a.mp3"));
        assertEquals(List.of(base + "/a.mp3"), received("ALREADY_IN_CACHE", "FROM_URI"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertNull(shadowOf(app).peekNextStartedService());

        // The HTML page is refused for its content type and the missing file for its 404; either
        // way the entry ends in ERROR with no file on disk.
        for (String refused : new String[]{base + "/page.html", base + "/missing.mp3"}) {
            service.download(refused);
            runStarted(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(refused).status);
            assertFalse(service.isInCache(refused));
            assertFalse(new File(service.getFilePath(refused)).exists());
        }
        // One ERROR broadcast per refused URI.
        assertEquals(2, received("ERROR", "FILE").size());
    }

    @Test
    public void deletesACachedFileOrReportsWhyNot() throws Exception {
        final File song = file("song.mp3");
        service.cache.setPath(KEY, song.getPath());
        service.setCached(KEY, true);
        start("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", KEY));
        assertFalse(song.exists());
        assertFalse(service.isInCache(KEY));
        assertEquals(List.of(KEY), received("DELETED", "FROM_URI"));
        assertEquals(List.of(song.getPath()), received("DELETED", "TO_PATH"));

        // A non-empty directory cannot be deleted, so the delete fails, the error message carries
        // the path, and the entry stays cached.
        final File folder = new File(app.getFilesDir(), "folder");
        folder.mkdirs();
        file("folder/inside.mp3");
        service.cache.setPath(KEY, folder.getPath());
        service.setCached(KEY, true);
        start("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", KEY));
        assertEquals(List.of(app.getString(R.string.unable_to_delete_file, folder.getPath())),
                received("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isInCache(KEY));
    }

    @Test
    public void filesThatTheMapStopsReferringToAreDeleted() throws Exception {
        final File first = file("first.mp3");
        final File second = file("second.mp3");
        final File kept = file("kept.mp3");
        // Replacing KEY's path from first to second releases first; switching maps releases second
        // because the new map refers to kept instead.
        service.cache.setPath(KEY, first.getPath());
        service.setCached(KEY, true);
        service.cache.setPath(KEY, second.getPath());
        service.setCached(KEY, true);
        service.setStatus("http://example.invalid/queued.mp3", CacheItem.Status.QUEUED);
        // The map is created directly and registered under a file name, so switchCache finds it
        // without reading disk.
        final AudioCacheMap other = new AudioCacheMap(16, null);
        other.setPath(KEY, kept.getPath());
        other.setCached(KEY, true);
        AudioCacheService.putCacheMap("other.json", other);
        service.switchCache("other.json", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Deletions are reported in the order their references were dropped: first on the path
        // change, second on the switch.
        assertEquals(List.of(first.getPath(), second.getPath()), received("DELETED", "TO_PATH"));
        assertFalse(first.exists() || second.exists());
        assertEquals(kept.getPath(), service.getFilePath(KEY));
        assertTrue(kept.exists());
        // The queued entry is still present after the switch.
        assertTrue(service.hasEntry("http://example.invalid/queued.mp3"));
    }

    @Test
    public void savesTheCacheIndex() throws Exception {
        service.setStatus(KEY, CacheItem.Status.QUEUED);
        service.setCached(KEY, true);
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "saved.json"));
        runStarted(AudioCacheSaver.class);
        assertEquals(List.of("saved.json"), received("SAVED", "FILENAME"));
        assertTrue(AudioCacheMap.load(app, "saved.json").isCached(KEY));

        // With ONLY_IF_CHANGED and nothing changed since the last save, no saver is started.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).peekNextStartedService());
        // The pause separates the following change in time from the previous save.
        Thread.sleep(5);
        service.setStatus(KEY, CacheItem.Status.READY);
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runStarted(AudioCacheSaver.class);
        assertEquals(2, received("SAVED", "FILENAME").size());
    }

    @Test
    public void loadsACacheIndexIntoTheActiveCache() throws Exception {
        service.setCached(KEY, true);
        service.saveCache("loaded.json");
        runStarted(AudioCacheSaver.class);
        // Registering null under the name clears any in-memory map, so the later load must come
        // from the saved file.
        AudioCacheService.putCacheMap("loaded.json", null);
        service.switchCache("loaded.json", false);
        assertFalse(service.isInCache(KEY));
        // LOAD_CACHE names no file, yet it loads loaded.json, the cache file made current by the
        // switch above.
        start("LOAD_CACHE", new Intent());
        runStarted(AudioCacheLoader.class);
        assertEquals(List.of("loaded.json"), received("LOADED", "FILENAME"));
        assertTrue(service.isInCache(KEY));

        // Switching to a file that does not exist still starts a loader, which reports one ERROR
        // broadcast.
        service.switchCache("missing.json", false);
        runStarted(AudioCacheLoader.class);
        assertEquals(1, received("ERROR", "FILE").size());

        final AudioCacheMap other = new AudioCacheMap(16, null);
        other.setCached("http://example.invalid/merged.mp3", true);
        other.save(app, "merge.json");
        // Merging folds merge.json's entries into the active cache, and the flag also removes the
        // source file afterwards.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge.json").putExtra(EXTRA + "MERGE_AND_DELETE", true))
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isInCache("http://example.invalid/merged.mp3"));
        assertFalse(app.getFileStreamPath("merge.json").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // Checks that a download finishing after a cache switch is written to the map that was
        // current when it was queued, not to the active one.
        final String uri = serve() + "/c.mp3";
        AudioCacheService.putCacheMap("first.json", new AudioCacheMap(16, null));
        AudioCacheService.putCacheMap("second.json", new AudioCacheMap(16, null));
        service.switchCache("first.json", false);
        service.download(uri);
        service.switchCache("second.json", false);
        runStarted(FileDownloader.class);
        // An AudioCacheUpdater run follows the download and records it in first.json, leaving the
        // now-active second.json without an entry.
        runStarted(AudioCacheUpdater.class);
        assertEquals(List.of(uri), received("DOWNLOADED", "FROM_URI"));
        assertFalse(service.hasEntry(uri));
        assertTrue(AudioCacheMap.load(app, "first.json").isCached(uri));
    }
}
