/*
 * Holds one cache file's records in memory. Each source URL maps to a CacheItem that carries the
 * cached copy's path, a cached flag, a download status and a playback position. Lookups never
 * create records, while setters go through obtain and create them on demand, so reading a missing
 * key gives defaults and writing one adds it. read and write share one fixed binary layout, and
 * mergeFrom combines another map's records into this one.
 */
package com.quavefen.jenniesolosongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by source URL. The saver and the updater write it
 * from their worker threads while the service changes it, hence the concurrent map.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleteResult(String fileName, String path, boolean success);
    }

    /** A map that belongs to no service; AudioCacheService.onCreate replaces it with its own. */
    static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

    /**
     * Assigned from outside and called on whichever thread calls setStatus, including the cache
     * workers' threads.
     */
    public CacheEventListener.StatusListener statusCallback;
    public AudioCacheMap.CacheDeleteListener deleteCallback;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The record of a key, or null; a null key has none. */
    private CacheItem find(String key) {
        return (key != null) ? items.get(key) : null;
    }

    /** The record of a key, made when missing. A null key gets a record kept nowhere. */
    private CacheItem obtain(String key) {
        if (key == null) {
            // Changes to this record are kept nowhere; ConcurrentHashMap throws on null keys, so
            // null keys never reach items.
            return CacheItem.empty();
        }
        // putIfAbsent followed by get keeps a record that another thread added first, so
        // concurrent setters share one record.
        items.putIfAbsent(key, new CacheItem());
        return items.get(key);
    }

    /**
     * Carries the other map's records over. Where both hold a key, the other map's record wins,
     * unless only this map's record is cached: a cached copy is never forgotten.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // Example: mine cached and theirs not cached, mine stays; mine not cached, theirs
            // replaces it whatever its state; both cached, theirs wins. The records are shared
            // with the other map, not copied.
            if ((mine == null) || !mine.isCached || entry.getValue().isCached) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Sets the status and tells statusCallback. */
    public void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    public CacheItem.Status getStatus(String key) {
        CacheItem item = find(key);
        // An unknown key reads as NONE, without creating a record.
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public void updateProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return (item != null) && item.isCached;
    }

    public void markCached(String key, boolean isCached) {
        obtain(key).isCached = isCached;
    }

    /** Whether the map holds a record for the key. */
    public boolean hasFile(String key) {
        return find(key) != null;
    }

    /** The record of the key, or an empty one. */
    public CacheItem getCacheItem(String key) {
        CacheItem item = find(key);
        // A missing key returns CacheItem.empty() rather than null, so callers can read its fields
        // directly.
        return (item != null) ? item : CacheItem.empty();
    }

    /** Path of the key's cached copy, "" when none was assigned. */
    public String getFilePath(String key) {
        CacheItem item = find(key);
        return (item != null) ? item.fileName : "";
    }

    public void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    /** The folder of the downloads: the app's own folder on external storage. */
    public String getDirectory() {
        // The path is computed on each call; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quavefen.jenniesolosongs/files/audio_cache").getPath();
    }

    /**
     * A path in getDirectory() for the URL: the hash of the whole URL keeps URLs with the same
     * last segment apart, the segment keeps the name readable and its extension.
     */
    public String createPath(String url) {
        // Example: a URL ending in /song%201.mp3 gives the segment "song 1.mp3", which is
        // sanitized to "song_1.mp3"; the name becomes the URL's hashCode as eight hex digits, an
        // underscore, then song_1.mp3.
        String name = Uri.parse(url).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // Keeping the last 64 characters preserves the extension when a long name is cut.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // %08x of a negative hashCode prints its two's-complement bits, so the prefix is always
        // eight hex digits.
        return new File(getDirectory(), String.format("%08x_%s", url.hashCode(), name)).getPath();
    }

    /**
     * Reads a map written by write() from the app's private file. FileNotFoundException when
     * there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of zero or less yields an empty map; a file cut short throws EOFException,
            // which is an IOException, from the read calls.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.isCached = in.readBoolean();
                // A status name that is not a constant throws IllegalArgumentException, which the
                // loader reports as ERROR.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    /** Writes the item count, then per item: key, file path, cached flag, status name, progress. */
    void write(Context context, String fileName) throws IOException {
        // The entries are copied first, so the count written matches the items written even while
        // other threads change the map.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // Fields go out in the exact order read() expects; changing one side without the other
            // makes every saved file unreadable.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.isCached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
