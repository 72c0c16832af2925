/*
 * Declares the callback through which clients of the audio cache hear of each item's new status,
 * keyed by its source URL.
 */
package com.quavefen.jenniesolosongs;

/**
 * What AudioCacheService is to its clients. A client follows the status of the cached items
 * through a StatusListener.
 */
public interface CacheEventListener {

    /**
     * Told each time a cache item's status is set. fileName is the item's key, its source URL.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
