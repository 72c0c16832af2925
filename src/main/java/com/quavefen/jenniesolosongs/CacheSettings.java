/*
 * Decides whether caching is possible from the external storage state, which is read afresh on
 * each call so it follows storage being mounted or removed.
 */
package com.quavefen.jenniesolosongs;

import android.os.Environment;

/**
 * Whether remote tracks may be downloaded into the cache.
 */
public class CacheSettings {

    /**
     * The cache folder (AudioCacheMap.getDirectory()) lies on external storage, so caching is
     * possible only while that storage is mounted writable.
     */
    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
