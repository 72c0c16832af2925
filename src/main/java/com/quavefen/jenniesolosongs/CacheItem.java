/*
 * Holds the mutable cache state kept per URL: where the cached file lives, whether it is complete,
 * its current status and a saved playback position. empty() gives a detached record for a missing
 * key.
 */
package com.quavefen.jenniesolosongs;

/**
 * The cache record of one source URL (the key it is kept under in an AudioCacheMap).
 */
public class CacheItem {

    /**
     * One enum covers both download and playback states, so an item holds only whichever status
     * was set last.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        NONE,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /** Path of the cached copy on disk; "" while none has been assigned. */
    public String fileName = "";
    /** True once the file at fileName holds the whole download. */
    public boolean isCached;
    public Status status = Status.NONE;
    /** The saved playback position in milliseconds. */
    public int progress;

    /** A record for a key the map does not hold; changes to it are kept nowhere. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
