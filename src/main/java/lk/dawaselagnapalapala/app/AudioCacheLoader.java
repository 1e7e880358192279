/*
 * Loads a saved cache file on the worker thread, makes the resulting map reachable through
 * AudioCacheService's registry, and answers with exactly one local broadcast: LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package lk.dawaselagnapalapala.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new map and registers it under that name. Every
 * answer echoes the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FILENAME");
        String action;
        try {
            // getFileStreamPath throws IllegalArgumentException for a name holding a path
            // separator, and the catch turns that into ERROR, just like a read or parse failure.
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = "lk.dawaselagnapalapala.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                // The map gets the service's default capacity, but readFrom does not trim, so a
                // file holding more entries than that loads them all.
                AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity()));
                action = "lk.dawaselagnapalapala.app.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (IOException | IllegalArgumentException e) {
            action = "lk.dawaselagnapalapala.app.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(intent, action));
    }
}
