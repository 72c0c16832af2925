/*
 * Runs AudioCacheService inside a ServiceHost against a local HttpServer that serves a fixed song,
 * an HTML page and a slow stream, and records the service's local broadcasts by action. Tests send
 * the service intents built like the app's own, then use host.runUntil to let the download, save
 * and load workers run until a broadcast, status or file appears. setUp points the service at
 * audio_cache.dat before any such file exists. tearDown unregisters the receiver and clears the
 * static map registry so no state carries into the next test.
 */
package com.quavefen.jenniesolosongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService with its workers run as services and remote files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.quavefen.jenniesolosongs.";
    private static final String CACHE = "audio_cache.dat";
    private static final String LEGACY = "Audio488962_cache.dat";
    /**
     * A 50000-byte body filled with (byte) (i * 31), so a copy with bytes missing or out of place
     * fails the array comparisons.
     */
    private static final byte[] SONG = new byte[50000];

    static {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 31);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    /**
     * Counts requests for /song.mp3, which tells a real download apart from an answer given from
     * the cache.
     */
    private final AtomicInteger songHits = new AtomicInteger();
    /**
     * Counts the 1 KB chunks the slow handler wrote, to show that a cancel stopped it before all
     * 500.
     */
    private final AtomicInteger slowChunks = new AtomicInteger();
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /** The actions of the local broadcasts, those of AudioCache by their last segment, in order. */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    private volatile Intent lastError;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // AudioCache actions are stored by their last segment, such as DOWNLOADED.
            // FileDownloader's action doesn't contain the replaced prefix, so it is stored in
            // full.
            sent.add(intent.getAction().replace(P + "AudioCache.broadcast.", ""));
            // Only error intents are kept whole, because tests read their extras.
            if (intent.getAction().endsWith(".ERROR")) {
                lastError = intent;
            }
        }
    };
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and url reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/song.mp3", ex -> {
            songHits.incrementAndGet();
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", SONG);
        });
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 1 << 20 = 1048576 bytes but sends at most 500 chunks of 1 KB, one every 20
            // ms, which is about ten seconds of transfer. The download notification's maximum
            // comes from this announced length.
            ex.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    slowChunks.incrementAndGet();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Only these actions with the DEFAULT category reach sent; other broadcasts are not
        // recorded.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        newService();
        // The music screen picks the cache file when it binds; there is none yet (an ERROR).
        service.switchToFile(CACHE, false);
        // Cleared so each test counts only its own broadcasts.
        host.runUntil(() -> sent.contains("ERROR"));
        sent.clear();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the map registry are static: nothing may outlive the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.destroy();
        server.stop(0);
        serverThreads.shutdownNow();
        for (String name : new String[] {CACHE, LEGACY, "other.dat"}) {
            // Registering null clears each name a test may have used, including the legacy file
            // and other.dat.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent as the response length.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void newService() {
        host = new ServiceHost();
        service = host.get(AudioCacheService.class);
    }

    private void start(String action, String... extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Extras alternate name and value: start("DOWNLOAD", "FROM_URI", url) puts url under P +
        // "extra.FROM_URI".
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        }
        // Called directly instead of through startService, with start ids increasing as the system
        // would give them.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Starts DOWNLOAD as "Play after download" does: the intent is sent once the file is cached. */
    private void downloadAndPlay(String url, String playAction) {
        // The pending intent fires once the file is cached, and broadcastSent later looks for its
        // action.
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent(playAction), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, ++startId);
    }

    private boolean broadcastSent(String action) {
        // The pending intent goes out as an app-wide broadcast, not a local one, so it is looked
        // for here instead of in sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private int count(String broadcast) {
        // Copies the synchronized list before counting, because other threads may still add to it.
        return Collections.frequency(new ArrayList<>(sent), broadcast);
    }

    private String download(String url) throws Exception {
        // A download ends with a SAVED broadcast after the map is written, so a higher SAVED count
        // means both the file and the map are done.
        int saves = count("SAVED");
        start("DOWNLOAD", "FROM_URI", url);
        host.runUntil(() -> count("SAVED") > saves);
        return service.getFilePath(url);
    }

    @Test
    public void downloadEndsWithFileCachedBroadcastAndSavedMap() throws Exception {
        String url = url("/song.mp3");
        downloadAndPlay(url, "test.PLAY");
        host.runUntil(() -> sent.contains("SAVED"));
        String path = service.getFilePath(url);

        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.isCached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // DOWNLOADED is sent before the map has been saved.
        assertTrue(sent.indexOf("DOWNLOADED") < sent.indexOf("SAVED"));
        assertTrue(AudioCacheMap.read(app, CACHE).isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(broadcastSent("test.PLAY"));
    }

    @Test
    public void cachedUrlAnswersAlreadyInCacheAndLaterDownloadsStillSave() throws Exception {
        String url = url("/song.mp3");
        download(url);

        start("DOWNLOAD", "FROM_URI", url);
        // Only the main looper is idled: the answer comes from the map, no service is started, and
        // the server still has a single hit.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(1, songHits.get());

        // Answering from the cache leaves no download counted, so the next one ends saved
        String path = download(url("/song.mp3?copy=2"));
        assertTrue(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndMissingFileEndInError() throws Exception {
        // /page.mp3 answers 200 with HTML; /missing.mp3 matches no context, so the server answers
        // 404.
        for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
            String url = url(name);
            start("DOWNLOAD", "FROM_URI", url);
            host.runUntil(() -> service.cacheMap.getStatus(url) == CacheItem.Status.ERROR);
            String path = service.getFilePath(url);
            // Neither the final file nor its .part file may remain after an error.
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
            assertFalse(service.isCached(url));
            // The downloader's message goes on with the url it is about
            assertEquals(url, lastError.getStringExtra(P + "extra.FILE"));
            assertTrue(lastError.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith(
                    name.equals("/page.mp3") ? "Not an audio file (text/html" : "The server answered 404"));
        }
        // One ERROR per URL, because setUp's earlier ERROR was cleared.
        assertEquals(2, count("ERROR"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = url("/slow.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        // The download notification shows the file name and the progress
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for progress above 0, so at least one chunk has arrived before the checks.
        host.runUntil(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return (n != null) && (n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        });
        Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The maximum is the announced 1 << 20 length, not the number of bytes actually sent.
        assertEquals(1 << 20, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(service.getFilePath(url)).getName(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CacheItem.Status.DOWNLOADING, service.cacheMap.getStatus(url));

        // As the music screen's "Cancel download" sends it
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url));
        host.runUntil(() -> service.cacheMap.getStatus(url) == CacheItem.Status.CANCELLED);

        String path = service.getFilePath(url);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        // Fewer than 500 chunks written shows the transfer stopped early.
        assertTrue(slowChunks.get() < 500);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void existingFileIsKeptUnlessOverwrite() throws Exception {
        File file = new File(app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), "old".getBytes());
        // With OVERWRITE false the existing file counts as downloaded without a request, leaving 0
        // hits. With true the song is fetched (1 hit) and replaces the file's content.
        for (boolean overwrite : new boolean[] {false, true}) {
            app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/song.mp3"))
                    .putExtra(P + "extra.TO_PATH", file.getPath()).putExtra(P + "extra.OVERWRITE", overwrite));
            // Each run ends with exactly one new broadcast: FileDownloader's DOWNLOADED, under its
            // full action.
            int done = sent.size() + 1;
            host.runUntil(() -> sent.size() == done);
            assertEquals(P + "FileDownloader.broadcast.DOWNLOADED", sent.get(done - 1));
            assertEquals(overwrite ? 1 : 0, songHits.get());
        }
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void statusChangedWhileSaveAnswersIsSavedLater() throws Exception {
        String url = url("/song.mp3");
        download(url);
        int saves = count("SAVED");
        service.saveCache(CACHE);
        Thread.sleep(2); // a change within the save's starting millisecond counts as saved
        // Started by hand: a service controller would run the main looper, and so the answer too
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The file is written once the saver's answer waits on the main looper
        long end = System.currentTimeMillis() + 10000;
        // Gives up with "no answer" after ten seconds of real time.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // As the screen marks the track paused before that answer is handled
        service.setStatus(url, CacheItem.Status.PAUSED);
        host.runUntil(() -> count("SAVED") > saves);
        // The file still holds DOWNLOADED: PAUSED was set after the save started, so it stays
        // pending instead of counting as saved.
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.read(app, CACHE).getStatus(url));

        // Stopping the service saves the change (run by new workers)
        host.destroy();
        newService();
        host.runUntil(() -> {
            try {
                return AudioCacheMap.read(app, CACHE).getStatus(url) == CacheItem.Status.PAUSED;
            } catch (IOException e) {
                return false; // still being written
            }
        });
    }

    @Test
    public void saveThenLoadInNewInstanceGivesSameItems() throws Exception {
        String url = url("/song.mp3");
        download(url);
        // The 4321 ms progress must survive the save and reload.
        service.updateProgress(url, 4321);
        start("SAVE_CACHE");
        // Two SAVED broadcasts: one from the download and one from SAVE_CACHE.
        host.runUntil(() -> count("SAVED") == 2);
        CacheItem saved = service.getCacheItem(url);
        host.destroy();
        // With the registry cleared, the new instance must read the file instead of reusing the
        // map held in memory.
        AudioCacheService.registerCacheMap(CACHE, null);

        newService();
        start("LOAD_CACHE", "FILENAME", CACHE);
        // LOAD_CACHE registers the map it read under its file name when it is done.
        host.runUntil(() -> AudioCacheService.getCacheMap(CACHE) != null);
        service.switchToFile(CACHE, false);

        CacheItem loaded = service.getCacheItem(url);
        assertEquals(saved.fileName, loaded.fileName);
        assertTrue(loaded.isCached);
        assertEquals(saved.status, loaded.status);
        assertEquals(4321, loaded.progress);
    }

    @Test
    public void legacyFileIsMergedDeletedAndRememberedNotFound() throws Exception {
        String url = url("/song.mp3");
        download(url);
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setPath("http://127.0.0.1/old.mp3", "/old/path.mp3");
        legacy.markCached("http://127.0.0.1/old.mp3", true);
        // The legacy map adds an unknown entry and an ERROR status for the URL already downloaded;
        // after the merge, the current map's DOWNLOADED status is kept.
        legacy.setStatus(url, CacheItem.Status.ERROR);
        legacy.write(app, LEGACY);

        // As the music screen starts it when it binds
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", LEGACY)
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        // Done once LOADED has been sent and the legacy file is gone.
        host.runUntil(() -> sent.contains("LOADED") && !app.getFileStreamPath(LEGACY).exists());

        assertEquals("/old/path.mp3", service.getFilePath("http://127.0.0.1/old.mp3"));
        assertTrue(service.isCached("http://127.0.0.1/old.mp3"));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.cacheMap.getStatus(url));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap(CACHE));
        assertNull(AudioCacheService.getCacheMap(LEGACY));
        // The merge went into the current map, the legacy name is not registered, and it is marked
        // as not found.
        assertTrue(AudioCacheService.isNotFound(service, LEGACY));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByUpdater() throws Exception {
        String url = url("/song.mp3");
        downloadAndPlay(url, "test.PLAY_OTHER");
        // The screen switches files before the download has run
        service.switchToFile("other.dat", false);
        host.runUntil(() -> sent.contains("DOWNLOADED"));

        // The download is recorded in CACHE, the file it started for, as read from disk, while the
        // service now holds other.dat, which lacks the entry.
        AudioCacheMap recorded = AudioCacheMap.read(app, CACHE);
        assertTrue(recorded.isCached(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(recorded.getFilePath(url)).toPath()));
        assertFalse(service.hasFile(url));
        assertEquals("other.dat", service.currentFileName);
        assertTrue(broadcastSent("test.PLAY_OTHER"));
    }
}
