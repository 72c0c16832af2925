/*
 * Loads one cache file from private storage on IntentService's worker thread, hands the map to
 * AudioCacheService and reports the outcome by local broadcast. The broadcast's action ends in the
 * result word. Requests are handled one at a time, in the order they arrive.
 */
package com.quavefen.jenniesolosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into an AudioCacheMap and registers
 * it with AudioCacheService.registerCacheMap. Answers LOADED, FILE_NOT_FOUND, CANCELLED (the
 * service was stopped first) or ERROR, each with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, fileName);
            // Checked after the read, so a map read while the service was being stopped is dropped
            // rather than registered; a stop that lands after this check still lets it register.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException covers a record whose status name matches no
            // CacheItem.Status constant.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.quavefen.jenniesolosongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FILENAME", fileName);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.quavefen.jenniesolosongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
