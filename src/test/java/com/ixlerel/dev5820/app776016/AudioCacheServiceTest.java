/*
 * Each test binds one AudioCacheService in setUp, then drives it through binder calls or
 * onStartCommand. dispatch hands every queued service start to a single instance per class.
 * waitUntil alternates dispatch with idling the main looper until a condition holds. Local
 * broadcasts collect in received; await removes the first match, and statuses reads the
 * STATUS_CHANGE values in order. The HttpServer serves two tracks, an HTML page and a track held
 * back by the slowRelease latch, so a download can be caught while it runs. tearDown releases the
 * latch, destroys every service and unregisters each cache file name the tests use.
 */
package com.ixlerel.dev5820.app776016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService by its intents and binder, with the services it starts run as the
 * system would, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service uses, e.g. P + "extra.FROM_URI".
     */
    private static final String P = "com.ixlerel.dev5820.app776016.";
    /**
     * The two tracks differ in size and byte pattern, so a file written from the wrong download
     * fails assertArrayEquals.
     */
    private static final byte[] TRACK_A = bytes(20000, 1);
    private static final byte[] TRACK_B = bytes(3000, 7);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class mirrors the system's single running instance. Insertion
     * order fixes the order in which tearDown destroys them.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Every dispatched start, AudioService ones included, so the autoplay check can find the PLAY
     * intent.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * LocalBroadcastManager delivers on the main looper, so new entries appear only when a test
     * idles it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private AudioCacheService service;
    private int startId;

    /**
     * Byte i is (byte) (i * seed); with seed 7, index 40 gives 280, stored as 24.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * seed);
        }
        return data;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", TRACK_A);
        serve("/b.mp3", "audio/mpeg", TRACK_B);
        // A .mp3 path answered with an HTML content type; the test expects this download to end in
        // ERROR.
        serve("/page.mp3", "text/html; charset=utf-8", "<html>Not found</html>".getBytes("UTF-8"));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Content-Length announces all 20000 bytes but only the first 1000 are sent before the
            // handler waits. The client therefore sees a download that has started and not ended.
            exchange.sendResponseHeaders(200, TRACK_A.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK_A, 0, 1000);
                out.flush();
                // The wait is bounded at 20 s, and tearDown counts the latch down, so the handler
                // thread never blocks for good.
                slowRelease.await(20, TimeUnit.SECONDS);
                out.write(TRACK_A, 1000, TRACK_A.length - 1000);
            } catch (Exception ignored) {
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Registers e.g. P + "AudioCache.broadcast.SAVED" for each of these names.
        for (String action : new String[] {"SAVED", "LOADED", "ERROR", "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE",
                "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Downloads are refused unless external storage reports as mounted;
        // failedDownloadsSaveNothing later sets it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = bind();
    }

    @After
    public void tearDown() {
        // Released first, so a slow handler still waiting returns before server.stop.
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        server.stop(0);
        // registerCache is static, so clearing each name keeps a map registered by one test from
        // reaching the next.
        for (String name : Arrays.asList("one.dat", "two.dat", "audio_cache.dat", "legacy_cache.dat")) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Binds a new AudioCacheService, which then also receives the intents sent to that class. */
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, controller);
        // onBind returns a ServiceBinder whose weak reference yields the service. The controller
        // kept in services holds it strongly, so get() does not return null here.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    /** Hands each service start to its (single) service instance, as the system does. */
    private void dispatch() {
        Intent intent;
        // getNextStartedService removes the start from the shadow's queue, so each one is handled
        // once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // AudioService starts are recorded in started but never run.
                if (type == AudioService.class) {
                    continue;
                }
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    // Built without an intent and created once; later starts reach the same
                    // instance, as on a device.
                    controller = Robolectric.buildService(type).create();
                    services.put(type, controller);
                }
                // startId counts up across all services, as each onStartCommand call gets a new
                // one.
                controller.get().onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and the started services until done. */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 s. Each 5 ms pass runs queued starts and then idles the main looper,
        // so worker-thread results and broadcasts can arrive.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            dispatch();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for a broadcast with the action (and the extra's value, if given) and takes it. */
    private Intent await(String action, String extra, String value) throws InterruptedException {
        List<Intent> found = new ArrayList<>();
        waitUntil(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                        && (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra)))) {
                    // add returns true, which ends the wait with exactly one intent in found.
                    return found.add(intent);
                }
            }
            return false;
        });
        // Removing the taken broadcast makes a later await for the same action wait for a new one.
        received.remove(found.get(0));
        return found.get(0);
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private void switchTo(String fileName) throws InterruptedException {
        // The service should answer a switch with LOADED or ERROR; for a file the test has not
        // written, ERROR is the awaited result.
        service.switchCacheFile(fileName);
        // A new file is loaded; an absent one is reported as an error.
        await("ERROR", null, null);
    }

    private String download(String uri) throws InterruptedException {
        assertTrue(service.download(uri));
        // Returns where the service stored the track, taken from the TO_PATH extra.
        return await("DOWNLOADED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH");
    }

    /** Starts a download that the server holds after its first bytes until slowRelease. */
    private String startSlowDownload(String cacheFile) throws InterruptedException {
        switchTo(cacheFile);
        String uri = url("/slow.mp3");
        assertTrue(service.download(uri));
        // DOWNLOADING for this URI shows the transfer has begun; the server has sent its first
        // 1000 bytes and now waits.
        await("DOWNLOADING", "FROM_URI", uri);
        return uri;
    }

    @Test
    public void downloadsTracksByIntentAndBinder() throws Exception {
        switchTo("audio_cache.dat");
        // Wrapped in a PendingIntent below; when the service sends it, Robolectric queues it as a
        // service start, which dispatch records in started.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        Intent request = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url("/a.mp3"))
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        // Called directly on the bound instance; dispatch would build another instance only for a
        // class not yet in services.
        service.onStartCommand(request, 0, ++startId);
        assertTrue(service.download(url("/b.mp3")));
        // b waits as QUEUED while a is downloading.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url("/b.mp3")).status);

        String pathA = await("DOWNLOADED", "FROM_URI", url("/a.mp3")).getStringExtra(P + "extra.TO_PATH");
        String pathB = await("DOWNLOADED", "FROM_URI", url("/b.mp3")).getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(TRACK_A, Files.readAllBytes(new File(pathA).toPath()));
        assertArrayEquals(TRACK_B, Files.readAllBytes(new File(pathB).toPath()));
        assertEquals(pathA, service.getFilePath(url("/a.mp3")));
        CacheItem item = service.getItem(url("/b.mp3"));
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The screens build the path from the item's file name.
        assertEquals(pathB, service.getCacheFilePath(item.fileName));
        // Both are queued before either starts, and b starts only after a has finished, so
        // downloads run one at a time.
        assertEquals(Arrays.asList("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertNotNull(await("DOWNLOADING", "FROM_URI", url("/a.mp3")));
        // Some PROGRESS broadcast must report all 20000 bytes of TRACK_A.
        boolean progress = false;
        for (Intent intent : received) {
            progress |= intent.getLongExtra(P + "extra.PROGRESS_BYTES", 0) == TRACK_A.length;
        }
        assertTrue(progress);
        boolean autoplayed = false;
        for (Intent intent : started) {
            autoplayed |= play.getAction().equals(intent.getAction());
        }
        assertTrue(autoplayed);
        // The last download to finish saves the cache file.
        await("SAVED", "FILENAME", "audio_cache.dat");

        // A track already in the cache is not downloaded again.
        assertTrue(service.download(url("/a.mp3")));
        await("ALREADY_IN_CACHE", "FROM_URI", url("/a.mp3"));
        // After the ALREADY_IN_CACHE answer, the item's status goes back to READY rather than
        // staying DOWNLOADED.
        assertEquals(CacheItem.Status.READY, service.getItem(url("/a.mp3")).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsSaveNothing() throws Exception {
        switchTo("audio_cache.dat");
        // The page fails on its content type; /missing.mp3 has no context, so HttpServer answers
        // 404.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            assertTrue(service.download(url(path)));
            Intent error = await("ERROR", null, null);
            assertTrue(error.getStringExtra(P + "extra.FILE").contains(path));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(service.isDownloaded(url(path)));
            // getFilePath still yields a path for a failed item, and nothing may exist there.
            assertFalse(new File(service.getFilePath(url(path))).exists());
        }
        // Nothing is downloaded while external storage is not mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download returns false and the URI is not added to the map.
        assertFalse(service.download(url("/a.mp3")));
        assertFalse(service.contains(url("/a.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = startSlowDownload("audio_cache.dat");
        service.cancelDownload(uri);
        // Runs any start the cancel queued before the held transfer is released.
        dispatch();
        // The latch lets the stalled read return, so the download can see the cancel and end.
        slowRelease.countDown();
        waitUntil(() -> statuses().contains("CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        // The partial file is removed once the download is cancelled.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        switchTo("audio_cache.dat");
        String path = download(url("/b.mp3"));
        // Deletes through the service's intent rather than through deleteItem.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url("/b.mp3")), 0, ++startId);
        assertEquals(path, await("DELETED", "FROM_URI", url("/b.mp3")).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url("/b.mp3")));
        // A deleted item stays in the map, back at READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url("/b.mp3")).status);
        // Only a downloaded item can be deleted.
        assertFalse(service.deleteItem(url("/b.mp3")));

        // A delete that ends after the service is destroyed is still reported.
        path = download(url("/a.mp3"));
        assertTrue(service.deleteItem(url("/a.mp3")));
        // Removed from services so tearDown does not destroy it a second time; the DELETED
        // broadcast must still arrive afterwards.
        services.remove(AudioCacheService.class).destroy();
        await("DELETED", "FROM_URI", url("/a.mp3"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheFileLoadsInNewService() throws Exception {
        switchTo("one.dat");
        String path = download(url("/a.mp3"));
        await("SAVED", "FILENAME", "one.dat");
        // b is never downloaded; its status and progress are set only to check that both survive a
        // save and a reload.
        service.setStatus(url("/b.mp3"), CacheItem.Status.QUEUED);
        service.setProgress(url("/b.mp3"), 1234);
        // An explicit SAVE_CACHE, since these changes come after the save that followed the
        // download.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, ++startId);
        await("SAVED", "FILENAME", "one.dat");

        services.remove(AudioCacheService.class).destroy();
        // Unregistering one.dat makes the new service read the file instead of reusing the map
        // held in memory.
        AudioCacheService.registerCache("one.dat", null);
        service = bind();
        service.switchCacheFile("one.dat");
        await("LOADED", "FILENAME", "one.dat");
        assertEquals(path, service.getFilePath(url("/a.mp3")));
        assertTrue(service.isDownloaded(url("/a.mp3")));
        CacheItem item = service.getItem(url("/b.mp3"));
        assertEquals(CacheItem.Status.QUEUED, item.status);
        // The reloaded map keeps b's QUEUED status and progress of 1234, and cached stays false.
        assertEquals(1234, item.progress);
        assertFalse(item.cached);
    }

    @Test
    public void mergesLegacyFileOnceAndDeletesIt() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap();
        legacy.setFileName(url("/b.mp3"), "b-file");
        legacy.setStatus(url("/b.mp3"), CacheItem.Status.STOPPED);
        legacy.setStatus(url("/a.mp3"), CacheItem.Status.PAUSED);
        // Writes the legacy file directly, with a fresh CancelSignal so the save runs to its end.
        legacy.save(app, "legacy_cache.dat", new CancelSignal());
        switchTo("audio_cache.dat");
        // The legacy file holds a as PAUSED; QUEUED in the current map must survive the merge.
        service.setStatus(url("/a.mp3"), CacheItem.Status.QUEUED);

        service.mergeCacheFile("legacy_cache.dat");
        await("LOADED", "FILENAME", "legacy_cache.dat");
        assertEquals(CacheItem.Status.STOPPED, service.getItem(url("/b.mp3")).status);
        // A merged file name resolves inside the service's cache folder.
        assertEquals(service.getCacheFilePath("b-file"), service.getFilePath(url("/b.mp3")));
        // The current file's entries win over the merged file's.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url("/a.mp3")).status);
        // The legacy file is deleted after the merge, not within it, so its removal is waited for.
        waitUntil(() -> !app.getFileStreamPath("legacy_cache.dat").exists());
        // A merged file is never loaded again.
        service.mergeCacheFile("legacy_cache.dat");
        // A second merge of the same name queues no service start at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        String uri = startSlowDownload("one.dat");
        // The service switches files while the download runs; the old file is saved first.
        service.switchCacheFile("two.dat");
        await("SAVED", "FILENAME", "one.dat");
        slowRelease.countDown();
        String path = await("DOWNLOADED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH");

        // two.dat is now current, so its map has no entry for the URI downloaded for one.dat.
        assertFalse(service.contains(uri));
        // Reads one.dat from disk to show the download was written into that file after the
        // switch.
        AudioCacheMap one = new AudioCacheMap();
        one.load(app, "one.dat", new CancelSignal());
        assertTrue(one.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, one.getStatus(uri));
        assertEquals(path, one.getFilePath(uri));
        assertArrayEquals(TRACK_A, Files.readAllBytes(new File(path).toPath()));
        // The file's map, still registered, records it too, so a switch back shows it.
        service.switchCacheFile("one.dat");
        // No await is needed, as the registered one.dat map was updated in memory.
        assertTrue(service.isDownloaded(uri));
        assertEquals(path, service.getFilePath(uri));
    }

    @Test
    public void downloadEndingAfterSwitchIsFinished() throws Exception {
        String slow = startSlowDownload("one.dat");
        String missing = url("/missing.mp3");
        assertTrue(service.download(missing));
        // slow is cancelled while missing waits behind it, so both must end after the switch
        // below.
        service.cancelDownload(slow);
        // Both downloads end, cancelled and failed, after the service has switched files.
        service.switchCacheFile("two.dat");
        await("SAVED", "FILENAME", "one.dat");
        slowRelease.countDown();
        // Waits until neither URI is pending, whether cancelled or failed.
        waitUntil(() -> !service.isPending(slow) && !service.isPending(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.contains(slow));
    }

    @Test
    public void changeDuringSaveIsSavedNextTime() throws Exception {
        switchTo("one.dat");
        service.setStatus(url("/a.mp3"), CacheItem.Status.QUEUED);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, ++startId);
        // Runs the saver start queued by SAVE_CACHE, which writes on another thread.
        dispatch();
        // The change comes after the saver has written the file and before its result is handled.
        do {
            // Sleeps without idling the main looper, so the saver's result stays unhandled while
            // the file already exists on disk.
            Thread.sleep(5);
        } while (!app.getFileStreamPath("one.dat").exists());
        // This change lands after the write and before the SAVED result is handled.
        service.setStatus(url("/b.mp3"), CacheItem.Status.QUEUED);
        await("SAVED", "FILENAME", "one.dat");

        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, ++startId);
        assertNotNull(shadowOf(app).peekNextStartedService());
        await("SAVED", "FILENAME", "one.dat");
        AudioCacheMap one = new AudioCacheMap();
        one.load(app, "one.dat", new CancelSignal());
        // The second save holds b's QUEUED status from the earlier change.
        assertEquals(CacheItem.Status.QUEUED, one.getStatus(url("/b.mp3")));
    }

    /** A saver that is destroyed, as a cancel intent makes it, while it writes the cache file. */
    public static class DestroyedSaver extends AudioCacheSaver {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // onDestroy runs just before the file is opened, as a cancel arriving mid-write would;
            // the open still goes ahead afterwards.
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    /** An updater destroyed the same way while it reads (onLoad) or writes the cache file. */
    public static class DestroyedUpdater extends AudioCacheUpdater {
        /**
         * True destroys the updater while it reads the file, false while it writes it.
         */
        boolean onLoad;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            if (onLoad) {
                onDestroy();
            }
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (!onLoad) {
                onDestroy();
            }
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void destroyDuringUpdateOrSaveLeavesCacheFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("x", CacheItem.Status.READY);
        map.save(app, "one.dat", new CancelSignal());
        // Asks the updater to mark key "y" as downloaded at "/y" in one.dat.
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.AUDIO_CACHE_FILENAME", "one.dat")
                .putExtra(P + "extra.KEY", "y").putExtra(P + "extra.PATH", "/y");
        for (boolean onLoad : new boolean[] {true, false}) {
            DestroyedUpdater updater = Robolectric.buildService(DestroyedUpdater.class).create().get();
            updater.onLoad = onLoad;
            // Called on the test thread, so each run ends before the next begins.
            updater.onHandleIntent(update);
        }
        map.setStatus("y", CacheItem.Status.READY);
        // The saver writes the registered map, which now holds y, but destroys itself while
        // writing.
        AudioCacheService.registerCache("one.dat", map);
        Robolectric.buildService(DestroyedSaver.class).create().get().onHandleIntent(new Intent().putExtra(P + "extra.FILENAME", "one.dat"));

        map = new AudioCacheMap();
        map.load(app, "one.dat", new CancelSignal());
        // The file still holds only the first save: x is present, and neither updater nor saver
        // added y.
        assertTrue(map.contains("x"));
        assertFalse(map.contains("y"));
    }

    @Test
    public void fullMapEvictsOldestItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each reported eviction as its URI and whether the
        // delete succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, ok) -> deleted.add(fromUri + " " + ok));
        // A real file in the map's directory, so the delete on eviction can be observed.
        File file = new File(map.getDirectory(), "x");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName("x", "x");
        map.setDownloaded("x", true);
        map.setStatus("y", CacheItem.Status.READY);
        // Reading x makes it the most recently used, so adding z evicts y, leaving x and z.
        map.getItem("x");
        map.setStatus("z", CacheItem.Status.READY);
        assertTrue(map.contains("x"));
        // Now x is the oldest, so adding w evicts it and deletes its file.
        map.setStatus("w", CacheItem.Status.READY);
        assertFalse(map.contains("x"));
        assertFalse(file.exists());
        // y's eviction reports nothing; only x, which was downloaded, is reported, with ok true.
        assertEquals(Arrays.asList("x true"), deleted);
    }
}
