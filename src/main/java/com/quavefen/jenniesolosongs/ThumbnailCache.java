/*
 * Holds decoded thumbnails in one process-wide LRU cache keyed by asset path. getThumbnail answers
 * from the cache or starts the caller's ThumbnailTask on the thread pool, and that task calls put
 * when its decode ends. A miss therefore returns null now, and a later call for the same path
 * finds the entry.
 */
package com.quavefen.jenniesolosongs;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * The loaded thumbnails, by asset path, kept while they fit in an eighth of the app's memory.
 */
public final class ThumbnailCache {
    private static ThumbnailCache instance;

    private final LruCache<String, BitmapDrawable> cache;

    private ThumbnailCache(int maxKilobytes) {
        cache = new LruCache<String, BitmapDrawable>(maxKilobytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Counted in kilobytes, like the limit. The +1 keeps a tiny bitmap from counting
                // as 0: 1000 bytes gives 0 + 1 = 1.
                return value.getBitmap().getByteCount() / 1024 + 1;
            }
        };
    }

    public static synchronized ThumbnailCache getInstance(Context context) {
        if (instance == null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getMemoryClass is in megabytes, so a class of 64 gives 64 * 1024 / 8 = 8192 KB.
            instance = new ThumbnailCache(am.getMemoryClass() * 1024 / 8);
        }
        return instance;
    }

    /**
     * @return the cached thumbnail, or null after starting the task that loads it in the background
     */
    public BitmapDrawable getThumbnail(String assetPath, ThumbnailTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }
}
