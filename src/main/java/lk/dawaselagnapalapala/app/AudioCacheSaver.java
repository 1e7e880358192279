/*
 * Saves one registered cache map to app-private storage on the worker thread and answers with a
 * local broadcast: SAVED, ERROR, or CANCELLED when no map is registered under the name. It enters
 * the foreground in onCreate, using a notification it also lends to AudioCacheUpdater.
 */
package lk.dawaselagnapalapala.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app-private file of that name. Started as a
 * foreground service, so it enters the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so each worker posts its own notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The silent notification a worker started with startForegroundService shows, on the
     * audio_cache channel that AudioCacheService creates.
     */
    static Notification workNotification(Context context) {
        // Ongoing and without a timestamp; NotificationCompat ignores the channel id on Android
        // versions that have no notification channels.
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started through startForegroundService must call startForeground promptly or
        // the system stops it, so this happens before any request is handled.
        startForeground(NOTIFICATION_ID, workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action;
        // Without a registered map there is nothing to write, and the existing file is left as it
        // is.
        if (map == null) {
            action = "lk.dawaselagnapalapala.app.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.writeTo(getFileStreamPath(filename));
                action = "lk.dawaselagnapalapala.app.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | IllegalArgumentException e) {
                action = "lk.dawaselagnapalapala.app.AudioCacheSaver.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(intent, action));
    }
}
