/*
 * Applies one finished download to a cache file's map, which may not be loaded, then writes that
 * file, all on IntentService's worker thread with the service in the foreground. The map comes
 * from AudioCacheService when it is registered, otherwise from the file, and starts empty when the
 * file does not exist. The result goes out as a local broadcast that copies every extra of the
 * request.
 */
package com.quavefen.jenniesolosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that belongs to another cache file than the current one.
 * KEY is marked cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file's contents) and the file is written. Answers SAVED, CANCELLED (the service was stopped
 * first) or ERROR, carrying the request's extras on (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification, R.string.audio_cache_updating);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.quavefen.jenniesolosongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is dropped without a broadcast.
            return;
        }
        String fileName = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.KEY");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if ((key != null) && (key.length() > 0)) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: the new map ends up with just this
                        // record and is written as the file's first contents.
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, intent.getStringExtra("com.quavefen.jenniesolosongs.extra.PATH"));
                map.markCached(key, true);
                // When the map is the registered one, setStatus also fires its statusCallback,
                // here on the worker thread.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // ERROR
            }
        }
        Intent broadcast = new Intent("com.quavefen.jenniesolosongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all the request's extras, so receivers get the autoplay data back
        // without the updater reading it.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
