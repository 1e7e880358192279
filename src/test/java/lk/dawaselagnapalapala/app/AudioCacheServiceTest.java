/*
 * Robolectric tests of AudioCacheService and its worker services, which drive the service directly
 * against a real HttpServer on a random loopback port. Robolectric records worker starts without
 * running them, so runNext takes each recorded start, checks its class and runs its onHandleIntent
 * on the test thread, then idles the main looper so local broadcasts and status changes are
 * delivered. Every AudioCache broadcast is recorded in broadcasts, which received() filters by
 * action name; the test files live in the app's cache and private file folders.
 */
package lk.dawaselagnapalapala.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "lk.dawaselagnapalapala.app.";

    private Application app;
    private HttpServer server;
    /**
     * Counts requests that reach the server, so a test can prove that no fetch happened.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds back the second half of a /slow response until it is counted down, by the cancel test
     * or by tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            boolean audio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            // Paths ending in .html are labelled text/html with a charset parameter, so the
            // content type check sees a media type with a parameter to strip.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // With the com.sun HttpServer, a length of 0 means a chunked response, so /slow
            // downloads see a content length of -1.
            exchange.sendResponseHeaders(path.startsWith("/missing") || !audio ? 404 : 200, path.startsWith("/slow") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                // For /slow the first copy is flushed so the client can write it to the part file,
                // and then the handler blocks on release before sending the rest.
                if (path.startsWith("/slow")) {
                    out.flush();
                    release.await();
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Rethrown as IOException, the only checked exception the handler may throw.
                throw new IOException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Worker replies use their own class prefixes, so the names asserted on here are what the
        // service broadcasts in turn; FileDownloader's CANCELLED is added directly.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        // answer() adds CATEGORY_DEFAULT, and without it in the filter none of these intents would
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // AsyncTask background work, such as FileDeleteTask's, runs inline on the calling thread
        // instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is process-wide: leave no receiver of this test in it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Frees any /slow handler still blocked before the server is stopped.
        release.countDown();
        server.stop(0);
        // Restores the default AsyncTask executor for later tests.
        ShadowPausedAsyncTask.reset();
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent) {
        // Called directly rather than through the controller, so several commands reach the same
        // running instance; idle() then delivers what each command posted.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Runs the next service that was started as Android would, its request handled on this
     * thread in place of the IntentService's worker thread, and delivers its answers.
     */
    private void runNext(Class<? extends IntentService> type) throws Exception {
        // Each call takes the oldest recorded start, so workers run in the order the service
        // started them.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        run(type, intent);
    }

    private static void run(Class<? extends IntentService> type, Intent intent) throws Exception {
        // create() runs onCreate, so the saver and updater enter the foreground as they would on a
        // device.
        IntentService worker = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected in android.app.IntentService and is reached here through
        // that type from another package, so reflection is needed.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(worker, intent);
        idle();
    }

    private void assertNoServiceStarted() {
        assertNull(shadowOf(app).getNextStartedService());
    }

    private List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches the full action name, so a worker's action with the same suffix is not
            // counted.
            if ((PREFIX + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private File writeFile(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        // Three bytes are enough, because the tests only check whether the file still exists.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    /**
     * A directory holding a file: File.delete fails on it, even for root.
     */
    private File undeletable(String name) throws IOException {
        File dir = new File(app.getCacheDir(), name);
        dir.mkdirs();
        Files.write(new File(dir, "inside").toPath(), new byte[]{1});
        return dir;
    }

    private void download(String key) {
        Intent intent = action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", key);
        start(intent);
    }

    private AudioCacheMap savedMap(String filename) throws IOException {
        return AudioCacheMap.readFrom(app.getFileStreamPath(filename), 10);
    }

    @Test
    public void startCreatesChannelAndBindsAsCacheManager() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel that the workers' notifications use exists as soon as the service has
        // started.
        assertEquals(app.getString(R.string.audio_manager_notification_channel), notifications.getNotificationChannel("audio_cache").getName());

        // Binding yields the service itself through ServiceBinder.
        CacheManager manager = ((ServiceBinder<CacheManager>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        manager.setStatusListener((key, status) -> heard.add(key + "=" + status));
        manager.setProgressAndStatus("k", 40, CacheItem.Status.DOWNLOADING);
        manager.setPinned("k", true);
        idle();
        // setPinned changes no status, so the listener heard exactly one change.
        assertEquals(List.of("k=DOWNLOADING"), heard);
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADING", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals("k", change.getStringExtra(PREFIX + "extra.FILE"));
        CacheItem item = manager.getItem("k");
        assertEquals(40, item.getProgress());
        assertTrue(item.isPinned());
        assertTrue(manager.contains("k"));
        assertFalse(manager.isDownloaded("k"));
        assertEquals(CacheItem.Status.READY, manager.getItem("unknown").getStatus());

        // After onDestroy the map no longer reaches this service.
        AudioCacheMap map = service.cache;
        controller.destroy();
        map.setStatus("k", CacheItem.Status.READY);
        idle();
        assertEquals(1, received("STATUS_CHANGE").size());
    }

    @Test
    public void downloadFetchesAudioIntoTheCache() throws Exception {
        List<String> heard = new ArrayList<>();
        // Keys are reduced to their last segment, so both downloads show up as /aries.mp3.
        service.setStatusListener((key, status) -> heard.add(key.substring(key.lastIndexOf('/')) + "=" + status));
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String first = url("/day1/aries.mp3");
        String second = url("/day2/aries.mp3");
        // The first request asks for autoplay with a PendingIntent that broadcasts test.AUTOPLAY
        // when it is sent.
        start(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", first).putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        download(second);
        // Queueing work puts the service in the foreground before any download has run.
        assertFalse(shadowOf(service).isForegroundStopped());

        runNext(FileDownloader.class);
        // The download notification is posted after the first download, and the foreground is kept
        // while the second is still queued.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
        assertFalse(shadowOf(service).isForegroundStopped());
        runNext(FileDownloader.class);
        // The foreground ends once the last queued download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Both keys are QUEUED before either downloader runs; each then goes from DOWNLOADING to
        // DOWNLOADED in start order.
        assertEquals(List.of("/aries.mp3=QUEUED", "/aries.mp3=QUEUED", "/aries.mp3=DOWNLOADING", "/aries.mp3=DOWNLOADED",
                "/aries.mp3=DOWNLOADING", "/aries.mp3=DOWNLOADED"), heard);
        assertEquals(service.getFilePath(first), received("DOWNLOADED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(second, received("DOWNLOADED").get(1).getStringExtra(PREFIX + "extra.FROM_URI"));
        // The two keys share a file name but are stored as two separate files, because the cache
        // path comes from the whole key.
        assertEquals("audio of /day1/aries.mp3", new String(Files.readAllBytes(new File(service.getFilePath(first)).toPath()), StandardCharsets.UTF_8));
        assertEquals("audio of /day2/aries.mp3", new String(Files.readAllBytes(new File(service.getFilePath(second)).toPath()), StandardCharsets.UTF_8));
        assertTrue(service.getFilePath(first).startsWith(service.getCacheDirectory() + "/"));
        assertTrue(service.getFileName(first).endsWith(".mp3"));
        // Finished downloads are pinned, so trimming never evicts them.
        assertTrue(service.getItem(second).isPinned());
        assertTrue(service.isDownloaded(second));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Already on disk: no fetch, no foreground raised.
        requests.set(0);
        download(first);
        assertEquals(CacheItem.Status.READY, service.getItem(first).getStatus());
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertNoServiceStarted();
        assertEquals(0, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        // An empty uri is refused at once.
        assertFalse(service.download(""));
        String missing = url("/missing.mp3");
        String page = url("/page.html");
        // /missing gets a 404 and the .html page is served as text/html; both end in ERROR with no
        // file left at the cache path.
        download(missing);
        download(page);
        runNext(FileDownloader.class);
        runNext(FileDownloader.class);
        for (String key : new String[]{missing, page}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).getStatus());
            assertFalse(new File(service.getFilePath(key)).exists());
        }
        assertEquals(2, received("ERROR").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppedDownloaderCancelsAndRemovesThePartialFile() throws Exception {
        // /slow streams half of the body and then blocks until release is counted down.
        String key = url("/slow.mp3");
        download(key);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The downloader runs on its own thread because its read blocks, which leaves the test
        // thread free to stop it.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File part = new File(service.getFilePath(key) + ".part");
        // Waits up to about ten seconds for the first chunk to reach the part file, which proves
        // the download is under way.
        for (int i = 0; part.length() == 0 && i < 1000; i++) {
            Thread.sleep(10);
        }
        // Sets stopped while the read is blocked; releasing the server then lets the read return
        // so the loop sees the flag.
        downloader.onDestroy();
        release.countDown();
        worker.join(10000);
        idle();
        // The service turned the downloader's CANCELLED answer into the status CANCELLED.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(key).getStatus());
        assertFalse(part.exists());
        assertFalse(new File(service.getFilePath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheKey() throws Exception {
        File file = writeFile("a.mp3");
        // The path is set on the map directly, as a finished download would have recorded it.
        service.cache.setFilePath("a", file.getPath());
        service.setPinned("a", true);
        service.setStatus("a", CacheItem.Status.DOWNLOADED);
        start(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", "a"));
        assertFalse(file.exists());
        assertFalse(service.getItem("a").isPinned());
        assertEquals(CacheItem.Status.READY, service.getItem("a").getStatus());
        Intent deleted = received("DELETED").get(0);
        assertEquals("a", deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));

        // Already gone: unpinned and READY, no DELETED.
        service.setPinned("a", true);
        assertTrue(service.delete("a"));
        idle();
        assertFalse(service.getItem("a").isPinned());
        assertEquals(1, received("DELETED").size());

        File stuck = undeletable("stuck");
        service.cache.setFilePath("b", stuck.getPath());
        // A directory that has content cannot be deleted, so the service reports ERROR with the
        // key in FILE and the formatted message.
        service.delete("b");
        idle();
        Intent error = received("ERROR").get(0);
        assertEquals("b", error.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void mapOverCapacityDropsLeastRecentlyUsedUnpinnedEntry() throws Exception {
        // With capacity 2, the third key evicts the oldest unpinned entry.
        AudioCacheService.registerMap("small.cache", new AudioCacheMap(2, null));
        service.setCurrentFile("small.cache", false);
        File pinned = writeFile("pinned.mp3");
        File old = writeFile("old.mp3");
        File stuck = undeletable("stuck-dir");
        service.cache.setFilePath("pinned", pinned.getPath());
        service.setPinned("pinned", true);
        service.cache.setFilePath("old", old.getPath());
        // The third key arrives: pinned is skipped although it is the oldest, and old is evicted,
        // its file deleted and DELETED broadcast.
        service.setStatus("new", CacheItem.Status.QUEUED);
        idle();
        assertTrue(pinned.exists());
        assertFalse(old.exists());
        assertFalse(service.contains("old"));
        assertTrue(service.contains("pinned"));
        assertEquals(old.getPath(), received("DELETED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));

        // The order is now pinned, new, and then newer arrives; new is the oldest unpinned entry,
        // so it is evicted.
        service.cache.setFilePath("new", stuck.getPath());
        service.setStatus("newer", CacheItem.Status.QUEUED);
        idle();
        assertFalse(service.contains("new"));
        // A failed deletion still drops the entry, but it reports ERROR with the formatted
        // message.
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()), received("ERROR").get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void saveCacheWritesTheMapAndSkipsAnUnchangedOne() throws Exception {
        // The path does not need to exist, because only the map is written.
        service.cache.setFilePath("a", "/x/a.mp3");
        service.setPinned("a", true);
        service.setStatus("a", CacheItem.Status.DOWNLOADED);
        service.setStatus("b", CacheItem.Status.ERROR);
        // SAVE_CACHE starts AudioCacheSaver, and the file it writes holds the service's current
        // entries.
        start(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "save.cache"));
        runNext(AudioCacheSaver.class);
        assertEquals("save.cache", received("SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        AudioCacheMap saved = savedMap("save.cache");
        assertEquals("/x/a.mp3", saved.getFilePath("a"));
        assertEquals(CacheItem.Status.ERROR, saved.getItem("b").getStatus());

        start(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "save.cache").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        // Nothing has changed since the save, so ONLY_IF_CHANGED starts no saver.
        assertNoServiceStarted();
        Thread.sleep(5); // changes count only when they come later, by the wall clock, than the save
        service.setStatus("b", CacheItem.Status.READY);
        start(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "save.cache").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        runNext(AudioCacheSaver.class);
        assertEquals(CacheItem.Status.READY, savedMap("save.cache").getItem("b").getStatus());
    }

    @Test
    public void setCurrentFileLoadsASavedCache() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("a", "/x/a.mp3");
        map.setPinned("a", true);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.writeTo(app.getFileStreamPath("load.cache"));

        service.setCurrentFile("load.cache", true);
        // Set while the load is still pending; it survives, so the loaded entries are merged into
        // the current map rather than replacing it.
        service.setStatus("meanwhile", CacheItem.Status.QUEUED);
        runNext(AudioCacheLoader.class);
        assertEquals("load.cache", received("LOADED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals("/x/a.mp3", service.getFilePath("a"));
        assertTrue(service.getItem("a").isPinned());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("a").getStatus());
        assertEquals(CacheItem.Status.QUEUED, service.getItem("meanwhile").getStatus());

        // An absent file and an unparsable file both end in the service's ERROR broadcast.
        service.setCurrentFile("absent.cache", true);
        runNext(AudioCacheLoader.class);
        assertEquals(1, received("ERROR").size());
        Files.write(app.getFileStreamPath("broken.cache").toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));
        service.setCurrentFile("broken.cache", true);
        runNext(AudioCacheLoader.class);
        assertEquals(2, received("ERROR").size());
    }

    @Test
    public void loadWaitsForARunningSaveAndCanRepeat() throws Exception {
        // An empty but valid cache file to load.
        new AudioCacheMap(10, null).writeTo(app.getFileStreamPath("other.cache"));
        service.setStatus("a", CacheItem.Status.QUEUED);
        start(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "busy.cache"));
        Intent save = shadowOf(app).getNextStartedService();
        // The load is held back while a save is running: no loader starts until the save has
        // answered.
        start(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other.cache"));
        assertNoServiceStarted();
        // Running the held save lets the service start the waiting loader.
        run(AudioCacheSaver.class, save);
        runNext(AudioCacheLoader.class);
        assertEquals(1, received("SAVED").size());

        // A file that is not current loads again once its first load has ended.
        start(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other.cache"));
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentOne() throws Exception {
        // current.cache is backed by the service's own map, so the merge below lands in that map.
        AudioCacheService.registerMap("current.cache", service.cache);
        service.setCurrentFile("current.cache", false);
        service.setStatus("mine", CacheItem.Status.READY);
        service.setPinned("mine", true);
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("theirs", CacheItem.Status.DOWNLOADED);
        File oldFile = app.getFileStreamPath("old.cache");
        old.writeTo(oldFile);

        // Runs the loader directly with MERGE_AND_DELETE, as if the service had started it.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "old.cache").putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        run(AudioCacheLoader.class, merge);
        assertTrue(service.contains("mine"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("theirs").getStatus());
        assertFalse(oldFile.exists());
        // The merged file is deleted and recorded in preferences under notfound_ followed by its
        // name.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
        assertEquals("old.cache", received("LOADED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        // The registered map is still the service's own one, not the one that was loaded.
        assertEquals(service.cache, AudioCacheService.getMap("current.cache"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // a.cache does not exist yet, so its loader answers FILE_NOT_FOUND.
        service.setCurrentFile("a.cache", false);
        runNext(AudioCacheLoader.class);
        String key = url("/song.mp3");
        download(key);
        String path = service.getFilePath(key);
        // The download request is held back until the current file has changed to b.cache.
        Intent request = shadowOf(app).getNextStartedService();
        service.setCurrentFile("b.cache", false);
        runNext(AudioCacheLoader.class);
        run(FileDownloader.class, request);
        // A download finished for a.cache while b.cache is current starts AudioCacheUpdater, which
        // records it in a.cache's file.
        runNext(AudioCacheUpdater.class);

        AudioCacheMap saved = savedMap("a.cache");
        assertEquals(path, saved.getFilePath(key));
        assertTrue(saved.getItem(key).isPinned());
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(key).getStatus());
        assertEquals(key, received("DOWNLOADED").get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
