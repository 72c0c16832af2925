/*
 * Writes a map already registered with AudioCacheService to the private file of the same name, on
 * IntentService's worker thread, and announces the outcome by local broadcast whose action ends in
 * the result word. onStartCommand promotes the service to the foreground before each request is
 * queued. enterForeground is shared with AudioCacheUpdater, so both workers use one notification
 * channel.
 */
package com.quavefen.jenniesolosongs;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that private file.
 * Answers SAVED, CANCELLED (the service was stopped first) or ERROR, with FILENAME. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache worker into the foreground, as a service started with startForegroundService
     * must, on AudioCacheService's notification channel.
     */
    static void enterForeground(Service service, int notificationId, int textId) {
        // Notification channels exist from Android O on; creating a channel again with the same id
        // does not duplicate it, so each start repeats the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(textId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start, before the request is queued, so the
        // foreground requirement of startForegroundService is met even while earlier requests are
        // still being written.
        enterForeground(this, R.id.audio_cache_saver_notification, R.string.audio_cache_saving);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                // openFileOutput rejects a file name containing a path separator with
                // IllegalArgumentException, which ends up as ERROR too.
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // ERROR
            }
        }
        Intent broadcast = new Intent("com.quavefen.jenniesolosongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
