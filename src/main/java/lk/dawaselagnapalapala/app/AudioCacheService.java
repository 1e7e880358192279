/*
 * Runs as an Android service that keeps a map of audio cache entries keyed by source URI and
 * drives four helper services: a file downloader, a saver and a loader for the cache file, and an
 * updater that records downloads into a cache file other than the current one. Commands arrive
 * through onStartCommand or through direct calls from bound clients. Results come back as local
 * broadcasts, which the four inner receivers turn into map updates and re-announce under the
 * AudioCache broadcast actions. Shared state links these steps: activeDownloads keeps the service
 * in the foreground while downloads run, requestTime and saveTime decide whether the map needs
 * saving, and savingFilename, loadingFilename and pendingFilename stop a load from starting while
 * a save runs. A static registry maps cache file names to in-memory maps, so a map can be found
 * through getMap by file name alone.
 */
package lk.dawaselagnapalapala.app;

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
 * Bound clients get this instance through the binder from onBind and may call its public methods
 * directly. Receivers registered through LocalBroadcastManager are delivered on the main thread,
 * which is the same thread that runs the lifecycle callbacks.
 */
public class AudioCacheService extends Service implements CacheManager {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The map in current use. It is replaced by setCurrentFile and by a merge-and-delete load, and
     * set to null in onDestroy, which is why the public accessors below check it for null.
     */
    AudioCacheMap cache;
    /**
     * Name of the cache file the current map belongs to, empty until setCurrentFile runs. It is
     * the fallback name for save and load commands, and it is sent with each download so the
     * result can be matched back to this map.
     */
    String currentFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private static final int defaultCapacity = 1024;
    /**
     * Number of downloads started under the foreground notification. showForegroundNotification
     * raises it by one. Each finished, cancelled or failed download that is tied to this service
     * lowers it, and the value is clamped at zero. At zero, unsaved changes are flushed and the
     * service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Name of the cache file a saver is working on, or empty. A non-empty value blocks a second
     * save of the same name and makes startLoader defer.
     */
    private String savingFilename;
    /**
     * Name of the cache file a loader is working on, or empty. startLoader will not start a second
     * load of the same name while it is set.
     */
    private String loadingFilename;
    /**
     * Holds a load that was requested while a save ran. The saver receiver starts it once that
     * save ends, whatever the outcome.
     */
    private String pendingFilename = "";
    /**
     * Moved to the current time on every status change and after every applied load. Example: a
     * save that finished at time 500 followed by a status change at 800 makes needsSave true until
     * a later save sets saveTime past 800.
     */
    private long requestTime;
    /**
     * Time the last save of savingFilename reported SAVED. Only that outcome moves it.
     */
    private long saveTime;
    LocalBroadcastManager localBroadcastManager;
    /**
     * URIs whose download this service started or saw begin. The set is created lazily and set
     * back to null whenever it empties, so null means no download is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Installed on every map this service adopts. It turns a map's delete result into either a
     * DELETED broadcast or an ERROR broadcast whose localized message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Installed on the current map. Each status change first marks the map as changed by moving
     * requestTime. It then announces STATUS_CHANGE with the status name and the key, and finally
     * forwards the change to the client listener if one is set.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.requestTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("lk.dawaselagnapalapala.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("lk.dawaselagnapalapala.app.extra.STATUS", status.name());
            intent.putExtra("lk.dawaselagnapalapala.app.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Client listener set through setStatusListener. It may be null.
     */
    private CacheStatusListener externalStatusListener;

    /**
     * The map is already created here, so the field is usable before onCreate. The deleteListener
     * field is set by then, because field initialisers run before the constructor body.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap(defaultCapacity, this.deleteListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this process. Every event this service receives or sends
        // goes through this one manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Used directly for progress updates. startForeground posts the first notification.
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from API 26. IMPORTANCE_LOW keeps the notification silent, and it is
        // hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Rebuilds the map if it is null or is the shared EMPTY instance, so the listener
        // assignment below does not write into EMPTY.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCapacity, this.deleteListener);
        }
        this.cache.statusListener = this.cacheStatusListener;
        // The null checks register each receiver at most once per instance. onDestroy unregisters
        // each receiver and sets its field back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("lk.dawaselagnapalapala.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("lk.dawaselagnapalapala.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("lk.dawaselagnapalapala.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("lk.dawaselagnapalapala.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("lk.dawaselagnapalapala.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("lk.dawaselagnapalapala.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("lk.dawaselagnapalapala.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("lk.dawaselagnapalapala.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // Starts as an empty name rather than null. startLoader treats both empty and null as
            // meaning no save is running.
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("lk.dawaselagnapalapala.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("lk.dawaselagnapalapala.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("lk.dawaselagnapalapala.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("lk.dawaselagnapalapala.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            // Reset together with the registration, so no name left from earlier blocks a load of
            // the same file.
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("lk.dawaselagnapalapala.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("lk.dawaselagnapalapala.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("lk.dawaselagnapalapala.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. SET_ITEM and unknown actions fall through with nothing
        // done.
        String action = intent.getAction();
        String filename;
        if (action.equals("lk.dawaselagnapalapala.app.AudioCache.action.START")) {
            // Starting only brings the service up.
        } else if (action.equals("lk.dawaselagnapalapala.app.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to currentFilename when that is set.
            // Otherwise saveCache gets the empty value and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save runs only when needsSave sees a status change
            // newer than the last finished save. Without the flag, saveCache is called whatever
            // the state.
            if (!intent.getBooleanExtra("lk.dawaselagnapalapala.app.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveCache(filename);
            }
        } else if (action.equals("lk.dawaselagnapalapala.app.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // The load may be deferred rather than started if a save is running.
            startLoader(filename);
        } else if (!action.equals("lk.dawaselagnapalapala.app.AudioCache.action.SET_ITEM")) {
            if (action.equals("lk.dawaselagnapalapala.app.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("lk.dawaselagnapalapala.app.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("lk.dawaselagnapalapala.app.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("lk.dawaselagnapalapala.app.extra.AUTOPLAY_INTENT");
                // The return value is dropped here. Success or failure shows up only through
                // broadcasts and status changes.
                enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("lk.dawaselagnapalapala.app.AudioCache.action.DELETE")) {
                delete(intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY means that, if the process is killed, the system does not restart the
        // service to redeliver these commands.
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download before it promotes the service to the foreground
     * under the shared notification id. The receivers lower the count as downloads end.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to currentFilename only when there are unsaved changes. startSaver drops the call if
     * currentFilename is empty or a save under that name is already running.
     */
    private void flushPendingSave() {
        if (needsSave()) {
            startSaver(this.currentFilename, this.cache);
        }
    }

    final void saveCache(String filename) {
        startSaver(filename, this.cache);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Nothing starts for a null or empty name, a null map, or a name that is already being
        // saved. The intent carries only the file name, and the map itself is handed over through
        // the static registry.
        if (!(filename == null || filename.length() <= 0 || cache == null || filename.equals(this.savingFilename))) {
            Intent svc = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts, so getMap already returns it under
            // this name when the saver runs.
            registerMap(filename, cache);
            svc.putExtra("lk.dawaselagnapalapala.app.extra.FILENAME", filename);
            this.savingFilename = filename;
            // On API 26 and above this calls startForegroundService, so the saver must call
            // startForeground soon after it starts. Below that it is a plain startService.
            ContextCompat.startForegroundService(this, svc);
        }
    }

    /**
     * Nothing starts for an empty name or a file already being loaded. While a save runs, the name
     * waits in pendingFilename until the save ends. A pending load of the same file is satisfied
     * by this one.
     */
    final void startLoader(String filename) {
        if (this.savingFilename != null && this.savingFilename.length() > 0) {
            // A later call during the same save replaces an earlier pending name, so only the last
            // requested file is loaded once the save ends.
            this.pendingFilename = filename;
        } else if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent svc = new Intent(this, AudioCacheLoader.class);
            svc.putExtra("lk.dawaselagnapalapala.app.extra.FILENAME", filename);
            this.loadingFilename = filename;
            // Started as a plain service, unlike the saver and the updater, which go through
            // startForegroundService.
            startService(svc);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Process-wide registry from cache file name to map, created on first registration.
     * ConcurrentHashMap allows concurrent reads and updates but rejects null keys and values, and
     * the guards in registerMap keep nulls out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty or null name is ignored. A null map removes the name instead of storing it. A
     * second map under the same name replaces the first.
     */
    public static void registerMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration has happened, or for a name that is
     * not registered.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Switches the service to the map registered for filename. If there is none, a fresh empty map
     * is registered under that name and a load is requested to fill it. If there is one, this
     * service's listeners move onto it, and when mergeCurrent is set the previous map is passed to
     * its mergeFrom before it becomes current. In both cases currentFilename changes last, so a
     * LOADED broadcast that arrives later for this name matches it.
     */
    final void setCurrentFile(String filename, boolean mergeCurrent) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            this.cache = new AudioCacheMap(defaultCapacity, this.deleteListener);
            this.cache.statusListener = this.cacheStatusListener;
            registerMap(filename, this.cache);
            // startLoader defers this load if a save is running. The LOADED receiver later calls
            // back here with mergeCurrent true.
            startLoader(filename);
        } else {
            map.deleteListener = this.deleteListener;
            map.statusListener = this.cacheStatusListener;
            if (mergeCurrent && this.cache != null && map != this.cache) {
                map.mergeFrom(this.cache);
            }
            this.cache = map;
        }
        this.currentFilename = filename;
    }

    /**
     * True only when a status change or load came after the last successful save. Both values
     * start at zero, so a fresh instance reports nothing to save until its first change.
     */
    private boolean needsSave() {
        return this.requestTime > this.saveTime;
    }

    /**
     * Creates the set lazily. Adding a URI that is already present leaves the set unchanged.
     */
    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * A null set means nothing is pending, and a null key is never pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Shorthand for a download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * The builder is created once and reused, so progress updates edit the same builder. The
     * channel id matches the one created in onCreate. setOngoing stops the user from dismissing
     * the notification, and setOnlyAlertOnce keeps later updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when the file is already on disk, or when a
     * new download was started. Returns false for a missing map or URI, or when offline and a
     * download is needed. Example: for a URI the map knows, whose file exists and with overwrite
     * false, the entry is marked READY, ALREADY_IN_CACHE is sent and no download starts.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns before any other check, so a repeated request
        // starts no second download and does not raise activeDownloads again.
        if (isPending(fromUri)) {
            return true;
        }

        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        String toPath;
        // A new download is needed when overwrite is set or the map does not know the URI. A known
        // URI whose file has vanished from disk also gets one, in the branch below.
        if (overwrite || !this.cache.contains(fromUri)) {
            if (NetworkUtils.isOnline()) {
                this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                String cacheDir = this.cache.getDirectory();
                // mkdirs returns false when the directory already exists. The result is not
                // checked, and the path is created just after.
                new File(cacheDir).mkdirs();
                toPath = this.cache.createFilePath(fromUri);
                this.cache.setFilePath(fromUri, toPath);
            } else {
                return false;
            }
        } else {
            // Only reached for a known URI with overwrite false. The stored path is checked before
            // any network use.
            toPath = this.cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                this.cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            } else if (NetworkUtils.isOnline()) {
                this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                String cacheDir = this.cache.getDirectory();
                new File(cacheDir).mkdirs();
                toPath = this.cache.createFilePath(fromUri);
                this.cache.setFilePath(fromUri, toPath);
            } else {
                return false;
            }
        }

        Intent svc = new Intent(this, FileDownloader.class);
        svc.putExtra("lk.dawaselagnapalapala.app.extra.FROM_URI", fromUri);
        // TO_PATH is read back from the map rather than taken from toPath. Both branches that
        // reach this point stored the new path in the map.
        svc.putExtra("lk.dawaselagnapalapala.app.extra.TO_PATH", this.cache.getFilePath(fromUri));
        svc.putExtra("lk.dawaselagnapalapala.app.extra.ACCEPT_HEADER", "audio/*");
        svc.putExtra("lk.dawaselagnapalapala.app.extra.AUTOPLAY", autoplay);
        // The current cache file name travels with the download. FileDownloaderReceiver reads it
        // from the downloader's broadcasts and compares it with currentFilename to decide which
        // map a result belongs to.
        svc.putExtra("lk.dawaselagnapalapala.app.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        svc.putExtra("lk.dawaselagnapalapala.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            svc.putExtra("lk.dawaselagnapalapala.app.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // OVERWRITE is sent as false whatever the overwrite argument was. Here that argument only
        // decides whether a new file path is created above.
        svc.putExtra("lk.dawaselagnapalapala.app.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        svc.putStringArrayListExtra("lk.dawaselagnapalapala.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // The count is raised and the notification shown before the downloader starts, so
        // activeDownloads already covers this download when its broadcasts arrive.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(svc);
        // The URI is marked pending last. The DOWNLOADING receiver adds it again, which leaves the
        // set unchanged.
        addPending(fromUri);
        return true;
    }

    public final boolean delete(String fromUri) {
        // Requires the map, a non-empty URI, a network connection and an entry for the URI.
        // Otherwise nothing is done and the method returns false.
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline() && this.cache.contains(fromUri)) {
            final String key = fromUri;
            final String path = this.cache.getFilePath(fromUri);
            // Returns true once the checks above pass, even when the entry has no path and before
            // any file deletion finishes.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // FileDeleteTask gets the path through execute and reports back through the
                    // callback. Only on success is the entry unpinned, reset to READY and
                    // announced as DELETED. On failure, an ERROR broadcast names the path.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                AudioCacheService.this.cache.setPinned(key, false);
                                AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            } else {
                                AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // When the file is already gone, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    this.cache.setPinned(key, false);
                    this.cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each accessor from here on falls back to a neutral value when the map is null, as it is
     * after onDestroy: an empty string, CacheItem.empty(), false, or no action at all.
     */
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    public final CacheItem getItem(String fromUri) {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUri) {
        return this.cache != null ? this.cache.isDownloaded(fromUri) : false;
    }

    public final boolean contains(String fromUri) {
        return this.cache != null ? this.cache.contains(fromUri) : false;
    }

    public final void setPinned(String fromUri, boolean pinned) {
        if (this.cache != null) {
            this.cache.setPinned(fromUri, pinned);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getFilePath(String fromUri) {
        return this.cache != null ? this.cache.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return this.cache != null ? this.cache.getFileName(fromUri) : "";
    }

    /**
     * Only one client listener is kept. A second call replaces the first, and null removes it.
     */
    public final void setStatusListener(CacheStatusListener listener) {
        this.externalStatusListener = listener;
    }

    static int getDefaultCapacity() {
        return defaultCapacity;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches a receiver after the map is gone.
     * Unsaved changes are then flushed while the map is still set. Finally the listeners are
     * detached, so the map, which may stay in the static registry, no longer calls into this
     * destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before cache is cleared, because startSaver registers and saves this.cache.
        // savingFilename was reset above whenever the saver receiver was registered, so a name
        // left from an earlier save does not block this one.
        flushPendingSave();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only passes the call to the superclass. Removing the task does not stop downloads or
        // save the map here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        // Only passes the call to the superclass. The map is not trimmed here.
        super.onLowMemory();
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. A result is
     * applied to the current map when its cache file name matches currentFilename, or when the
     * current map already reports the URI as downloaded. DOWNLOADED results for another cache file
     * are also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.AUDIO_CACHE_FILENAME");
            // A missing cache file name counts as a different file. Example: if a download starts
            // while currentFilename is "a" and its result arrives after a switch to "b", sameFile
            // is false.
            boolean sameFile = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            String fromUri;
            // This test is a separate if rather than part of the chain that starts at DOWNLOADED.
            // Since an action matches at most one of them, only one branch runs.
            if ("lk.dawaselagnapalapala.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FROM_URI");
                // Relies on cache being non-null. That holds while this receiver is registered,
                // because onDestroy unregisters it before clearing cache.
                if (fromUri != null && fromUri.length() > 0 && (sameFile || AudioCacheService.this.cache.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI pending even if enqueueDownload did not, so the later
                    // DOWNLOADED, CANCELLED or ERROR branch treats it as tied to this service.
                    AudioCacheService.this.addPending(fromUri);
                    Intent downloading = new Intent();
                    downloading.setAction("lk.dawaselagnapalapala.app.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory("android.intent.category.DEFAULT");
                    downloading.putExtra("lk.dawaselagnapalapala.app.extra.FROM_URI", fromUri);
                    downloading.putExtra("lk.dawaselagnapalapala.app.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloading);
                }
            }

            if ("lk.dawaselagnapalapala.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || AudioCacheService.this.cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.TO_PATH");
                        // A finished download is pinned before its status becomes DOWNLOADED.
                        AudioCacheService.this.cache.setPinned(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when the AUTOPLAY flag came back
                        // true. A PendingIntent that was cancelled is skipped without a broadcast.
                        if (intent.getBooleanExtra("lk.dawaselagnapalapala.app.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("lk.dawaselagnapalapala.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be computed before the URI is removed from pendingDownloads below,
                        // because afterwards isPending would return false.
                        boolean isCurrent = sameFile || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED is announced whether or not the download counted toward
                        // activeDownloads.
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Only downloads tied to this service lower the count, and the clamp
                        // covers results for downloads that never raised it. Example: with a count
                        // of 2, one DOWNLOADED leaves 1 and the notification stays. The next
                        // brings it to 0, which flushes unsaved changes and removes the
                        // notification.
                        if (isCurrent) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.flushPendingSave();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above already handled the URI because the current
                    // map knew it. A result for another cache file can therefore update this map
                    // and also be sent to the updater.
                    if (!sameFile) {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.TO_PATH");
                        // All three values are needed. A download sent while currentFilename was
                        // empty carries an empty cache file name, so it is skipped here.
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent svc = new Intent("lk.dawaselagnapalapala.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra of the download result is copied first, so the explicit
                            // puts after it win for AUDIO_CACHE_FILENAME. KEY and PATH use the
                            // same extra names that AudioCacheUpdaterReceiver reads.
                            svc.putExtras(intent.getExtras());
                            svc.putExtra("lk.dawaselagnapalapala.app.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            svc.putExtra("lk.dawaselagnapalapala.app.extra.KEY", fromUri);
                            svc.putExtra("lk.dawaselagnapalapala.app.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, svc);
                        }
                    }
                }
            } else if ("lk.dawaselagnapalapala.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFile || AudioCacheService.this.cache.isDownloaded(fromUri))) {
                    // Missing byte counts default to zero.
                    long progressBytes = intent.getLongExtra("lk.dawaselagnapalapala.app.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("lk.dawaselagnapalapala.app.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.TO_PATH");
                    String filename = "";
                    // Keeps only the last path segment. Example: "/data/cache/abc.mp3" gives
                    // "abc.mp3". A path with no forward slash falls back to backslashes, so
                    // "x\y.mp3" gives "y.mp3". A path with neither separator is shown whole.
                    if (toPath != null) {
                        filename = toPath;
                        int sep = filename.lastIndexOf('/');

                        if (sep < 0) {
                            sep = filename.lastIndexOf('\\');
                        }

                        if (sep >= 0) {
                            filename = filename.substring(sep + 1);
                        }
                    }

                    // setProgress takes ints, so each long is cast, which keeps its low 32 bits.
                    // Counts below 2^31 pass through unchanged. The builder is shared, so the text
                    // and bar stay on it until the next update.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("lk.dawaselagnapalapala.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFile || AudioCacheService.this.cache.isDownloaded(fromUri))) {
                    // Follows the DOWNLOADED bookkeeping, but with no pinning, no autoplay and no
                    // broadcast beyond the status change.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Pending is checked here before the removal inside the block, so no separate
                    // flag is needed as in the DOWNLOADED branch.
                    if (sameFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.flushPendingSave();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("lk.dawaselagnapalapala.app.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFile || AudioCacheService.this.cache.isDownloaded(fromUri))) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // An error message from the downloader becomes an ERROR broadcast for that
                    // URI. Without a message, a general ERROR with an empty FILE extra is sent.
                    String errorMessage = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorFor(fromUri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Same release of the pending mark and the foreground count as for a cancelled
                    // download.
                    if (sameFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.flushPendingSave();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which is started for downloads that belonged to
     * another cache file. It does not change the current map. It only sends autoplay, clears the
     * pending mark, re-announces DOWNLOADED and lowers activeDownloads for URIs that are still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lk.dawaselagnapalapala.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                String toPath = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.PATH");
                // Autoplay fires here from the extras the updater sends back, independent of
                // whether the URI is pending.
                if (intent.getBooleanExtra("lk.dawaselagnapalapala.app.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("lk.dawaselagnapalapala.app.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // A URI stays pending only if the current map did not know it when DOWNLOADED
                // arrived. In that case this result releases its share of the foreground count. A
                // URI already cleared by the downloader receiver is only announced again.
                if (AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.flushPendingSave();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }

            } else if ("lk.dawaselagnapalapala.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.KEY");
                // Results for URIs that are not pending are dropped with no broadcast.
                if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.isPending(fromUri)) {
                    return;
                }

                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }

                // Same count release as for a successful update, but without a DOWNLOADED
                // broadcast.
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.flushPendingSave();
                    AudioCacheService.this.stopForeground(true);
                }

            } else if ("lk.dawaselagnapalapala.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.KEY");
                // Handled like CANCELLED. No ERROR broadcast is sent for an updater failure.
                if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.isPending(fromUri)) {
                    return;
                }

                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }

                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.flushPendingSave();
                    AudioCacheService.this.stopForeground(true);
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is applied only when it is for
     * currentFilename. A MERGE_AND_DELETE load folds the current map into the loaded one, deletes
     * the loaded file and marks its name as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file;
            if ("lk.dawaselagnapalapala.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                file = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (intent.getBooleanExtra("lk.dawaselagnapalapala.app.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        // Only for a file other than the current one, and only when a map is
                        // registered under that name.
                        if (file != null && file.length() > 0 && !file.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap newCache = getMap(file);
                            if (newCache != null) {
                                newCache.deleteListener = AudioCacheService.this.deleteListener;
                                newCache.statusListener = AudioCacheService.this.cacheStatusListener;
                                // The current entries are merged into the loaded map. That map
                                // then replaces the current one and is registered under
                                // currentFilename as well, so the next save writes the combined
                                // entries to the current file.
                                if (newCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    newCache.mergeFrom(AudioCacheService.this.cache);
                                }

                                AudioCacheService.this.cache = newCache;
                                registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the deletion is not used.
                                File mapFile = AudioCacheService.this.getFileStreamPath(file);
                                String filePath = mapFile.getAbsolutePath();
                                if (mapFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    }).execute(filePath);
                                }

                                // The name is recorded in preferences and dropped from the
                                // registry, so getMap no longer finds the merged file.
                                AudioCacheService.markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(file);
                                }

                                deleted = true;
                            }
                        }

                        // requestTime moves forward so needsSave reports the merged map as
                        // unsaved. LOADED is broadcast only when a merge actually took place.
                        if (deleted) {
                            AudioCacheService.this.requestTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                        }
                    } else if (file.equals(AudioCacheService.this.currentFilename)) {
                        // With mergeCurrent true, setCurrentFile takes the map registered under
                        // this name and merges in the current map if that is a different object.
                        AudioCacheService.this.setCurrentFile(file, true);
                        if (file.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }

                        AudioCacheService.this.requestTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(file);
                    }
                    // Cleared in both branches, so the same file can be loaded again.
                    if (file.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("lk.dawaselagnapalapala.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FILENAME");
                // Only a cancellation of the file being loaded is announced.
                if (file != null && file.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("lk.dawaselagnapalapala.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                file = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FILENAME");
                // A merge-and-delete lookup that finds no file only records the name in
                // preferences, without a broadcast. For the file being loaded, an ERROR broadcast
                // is sent instead.
                if (intent.getBooleanExtra("lk.dawaselagnapalapala.app.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("lk.dawaselagnapalapala.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FILENAME");
                // Errors from a merge-and-delete load are ignored. Only a failure of the file
                // being loaded is announced.
                if (!intent.getBooleanExtra("lk.dawaselagnapalapala.app.extra.MERGE_AND_DELETE", false) && file != null && file.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

        }
    }

    /**
     * Matches saver results to savingFilename and ignores results for any other name. Each outcome
     * clears savingFilename and then starts any load that waited behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("lk.dawaselagnapalapala.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only a successful save moves saveTime. After CANCELLED or ERROR, needsSave
                    // keeps reporting the changes.
                    AudioCacheService.this.saveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("lk.dawaselagnapalapala.app.AudioCache.broadcast.SAVED");
                    saved.addCategory("android.intent.category.DEFAULT");
                    saved.putExtra("lk.dawaselagnapalapala.app.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(saved);
                    // Must be cleared before startLoader runs, or startLoader would defer the
                    // pending name again, and the line after it would then discard that name.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        // Cleared after the call, so a name startLoader declined, such as one
                        // already loading, is dropped as well.
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("lk.dawaselagnapalapala.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    // Same ordering as after SAVED. savingFilename is cleared before the deferred
                    // load starts.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("lk.dawaselagnapalapala.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    // Same ordering as after SAVED. The failed save leaves saveTime unchanged.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * All AudioCache broadcasts go through LocalBroadcastManager, so they reach only receivers
     * registered in this process.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lk.dawaselagnapalapala.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lk.dawaselagnapalapala.app.extra.FROM_URI", fromUri);
        intent.putExtra("lk.dawaselagnapalapala.app.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when enqueueDownload finds the file already on disk, in place of DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lk.dawaselagnapalapala.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lk.dawaselagnapalapala.app.extra.FROM_URI", fromUri);
        intent.putExtra("lk.dawaselagnapalapala.app.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("lk.dawaselagnapalapala.app.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lk.dawaselagnapalapala.app.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves. The FILENAME extra says which cache file was
     * affected.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("lk.dawaselagnapalapala.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lk.dawaselagnapalapala.app.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by the delete callback in this class and by deleteListener for deletions the map
     * reports.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lk.dawaselagnapalapala.app.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lk.dawaselagnapalapala.app.extra.FROM_URI", fromUri);
        intent.putExtra("lk.dawaselagnapalapala.app.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is present but empty, unlike broadcastErrorFor, which fills it with a key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("lk.dawaselagnapalapala.app.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lk.dawaselagnapalapala.app.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename parameter lands in the FILE extra. Every caller in this class passes a URI key
     * there.
     */
    final void broadcastErrorFor(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("lk.dawaselagnapalapala.app.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lk.dawaselagnapalapala.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("lk.dawaselagnapalapala.app.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the private preferences file "AudioCacheService" with key
     * "notfound_" plus the filename. apply writes asynchronously. Empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        // Null and empty names return before the preferences file is opened.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
}
