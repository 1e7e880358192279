/*
 * Handles only SET_DOWNLOADED: marks a key as downloaded and pinned at a path inside a named cache
 * file's map, loading or creating that map and registering it when none is registered, then writes
 * the file synchronously on the worker thread. The answer, SAVED or ERROR, echoes the request's
 * extras.
 */
package lk.dawaselagnapalapala.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY at PATH, pinned,
 * DOWNLOADED in the map of AUDIO_CACHE_FILENAME, which is then saved. Started as a foreground
 * service, so it enters the foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no answer is broadcast.
        if (intent == null || !"lk.dawaselagnapalapala.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.KEY");
        String action;
        try {
            // The registered map is used when there is one, so the file's other entries and
            // any changes not yet saved are kept.
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // A missing file starts an empty map instead of failing, so the first download
                // recorded for a cache file creates that file.
                map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity()) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // Registered so a later getMap for this name returns the map holding the entry
                // added below, not the older file.
                AudioCacheService.registerMap(filename, map);
            }
            // setFilePath creates the entry when it is new, and that may evict other unpinned
            // entries and delete their files; the new key itself is never evicted.
            map.setFilePath(key, intent.getStringExtra("lk.dawaselagnapalapala.app.extra.PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Written here directly, within this same request, rather than through
            // AudioCacheSaver.
            map.writeTo(file);
            action = "lk.dawaselagnapalapala.app.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | IllegalArgumentException e) {
            action = "lk.dawaselagnapalapala.app.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(intent, action));
    }
}
