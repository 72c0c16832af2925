/*
 * Runs an Android service that keeps an in-memory audio cache map for the current cache file. It
 * starts separate services to download audio files and to load, save or update cache files, then
 * follows their results through local broadcasts. Calls such as download and deleteFile change the
 * current map, and its status callback stamps lastRequestTime and rebroadcasts each change. The
 * four receivers registered in onCreate release pending urls and count down activeDownloads; at
 * zero they save the current map if it changed and drop the foreground notification. A static
 * registry holds cache maps by file name, filled by startSaver and switchToFile and read back by
 * the loader receiver, and onCreate must run before any broadcast is sent.
 */
package com.quavefen.jenniesolosongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles persistence of the AudioCacheMap and downloading and managing of the audio data files.
 */
public class AudioCacheService extends Service implements CacheEventListener
{
    /** Registry of cache maps for the AudioCacheService to work on */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Stores a true flag under the key "notfound_" plus the file name in preferences private to
     * this class, and apply writes it in the background. Null or empty names are skipped, so no
     * entry is written for them.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, using the same preferences name and key prefix. It
     * gives false when the flag was never set, when the name is empty, or when no preferences
     * object comes back.
     */
    static boolean isNotFound(Context context, String fileName)
    {
        if (fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null)
            {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /** Register a new audio cache map, replace an existing one, or remove it when the map is null. */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        // The registry is created on first registration as a ConcurrentHashMap, which accepts no
        // null keys or values. The checks here keep both out, and a null map turns the call into a
        // removal of that name.
        if (fileName != null && fileName.length() > 0)
        {
            if (audioCacheMaps == null)
            {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null)
            {
                if (cacheMap != null)
                {
                    audioCacheMaps.put(fileName, cacheMap);
                } else
                {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /** Get a registered audio cache map by its file name. */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        // Gives null before any registration, for a null or empty name, and for a name that is not
        // registered.
        if (fileName != null && fileName.length() > 0 && audioCacheMaps != null)
        {
            return audioCacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * These receivers are registered with the local broadcast manager in onCreate and unregistered
     * in onDestroy, and a null field means the receiver is not registered.
     */
    private AudioCacheSaverReceiver   saverReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;
    private FileDownloaderReceiver    downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private CacheEventListener.StatusListener externalListener;
    /**
     * Holds the cache file the loader service is working on. loadFile refuses a second load of the
     * same name, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches only act
     * on results whose name matches it.
     */
    private String loadingFileName;
    /**
     * Holds the cache file being saved. startSaver refuses a second save of the same name, and the
     * saver receiver ignores results whose name does not match.
     */
    private String savingFileName;
    /**
     * Holds the urls handed to the downloader that have not finished yet. The set is created on
     * first add and set back to null whenever its last url is removed.
     */
    private Set<String> pendingUrls;
    /**
     * Counts started downloads, each of which keeps the service in the foreground. The receivers
     * clamp it at zero, and on reaching zero they save the current map and stop the foreground
     * state.
     */
    private int activeDownloads;
    /**
     * lastSaveTime copies saveStartTime when the saver confirms, and lastRequestTime is stamped on
     * status changes and loads. hasUnsavedChanges compares these millisecond values.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastRequestTime;
    /**
     * The manager is taken in onCreate and used to create the channel and to update the progress
     * notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Names the cache file the current map belongs to. Each download request is tagged with it so
     * the receiver can match results back to the current map, and empty means no file has been
     * chosen.
     */
    String currentFileName = "";
    /**
     * Holds a load that must wait for a running save. Each of the saver receiver's three outcomes
     * starts it and then clears it.
     */
    private String queuedLoadFileName = "";

    /**
     * Every cache map this service adopts gets this listener, so deletions the map reports become
     * DELETED broadcasts, or an ERROR whose message names the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public final void onDeleteResult(String fileName, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fileName, path);
                return;
            }
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback above is already set here, but
     * statusCallback, declared further down, is still null; onCreate attaches it. onCreate,
     * switchToFile and a merge load can each replace this map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * A status change stamps lastRequestTime and a confirmed save stamps lastSaveTime with the
     * time it started. For example, a change at 1000 after a save started at 900 counts as
     * unsaved. Both start at 0, so a fresh instance reports no changes until the first status
     * change. Equal stamps count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastRequestTime > lastSaveTime;
    }

    /**
     * Sends the ERROR action with an empty FILE extra and no message, for cases where neither a
     * file nor a message is known.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.quavefen.jenniesolosongs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses the same ERROR action as broadcastError but adds the message and the file name, so
     * listeners on that one action see both forms.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.quavefen.jenniesolosongs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports a cancelled save or load, keyed by the FILENAME extra rather than FILE.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.quavefen.jenniesolosongs.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.quavefen.jenniesolosongs.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as the download broadcasts. The first argument
     * is the cache key, which for downloaded items is the source url.
     */
    final void broadcastDeleted(String url, String filePath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.quavefen.jenniesolosongs.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FROM_URI", url);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String url, String filePath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.quavefen.jenniesolosongs.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FROM_URI", url);
        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Asynchronously save cache map to a file. */
    final void saveCache(String fileName)
    {
        // Saves under the given name even when nothing changed. startSaver still skips null or
        // empty names and a save of a name that is already running.
        startSaver(fileName, cacheMap);
    }

    /**
     * Saves the current map under currentFileName only when a status change came after the last
     * confirmed save. It runs when the last active download ends and in onDestroy.
     */
    private void saveCurrent()
    {
        if (hasUnsavedChanges())
        {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Makes the map registered under fileName current. When no map is registered, a fresh map is
     * registered and made current at once, and loadFile asks the loader for the file; the merge
     * flag applies only when a map was already registered. currentFileName changes last, after the
     * adopted map has this service's callbacks.
     */
    final void switchToFile(String fileName, boolean merge)
    {
        AudioCacheMap newCacheMap = getCacheMap(fileName);
        if (newCacheMap == null)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusCallback;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else
        {
            newCacheMap.deleteCallback = deleteCallback;
            newCacheMap.statusCallback = statusCallback;
            // When merging, the older cache items are carried over.
            if (merge)
            {
                // Merging a map into itself is skipped, and a null current map, as after
                // onDestroy, leaves nothing to merge.
                if (cacheMap != null && newCacheMap != cacheMap)
                {
                    newCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Forwards to the current map and has no effect once onDestroy has cleared it.
     */
    public final void setStatus(String filePath, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(filePath, status);
        }
    }

    /**
     * Forwards the progress value to the current map and does nothing when there is no map.
     */
    public final void updateProgress(String filePath, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.updateProgress(filePath, progress);
        }
    }

    /**
     * Gives the text after the last '/', or after the last '\' only when the path has no '/'. For
     * example "a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", a name with neither
     * separator comes back unchanged, and null gives an empty string.
     */
    private static String fileNameOf(String path)
    {
        int pos;
        if (path == null)
        {
            return "";
        }
        pos = path.lastIndexOf('/');
        if (pos < 0)
        {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0)
        {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Builds the download notification once and reuses it, so later calls only change its text and
     * progress. Its channel id "audio_cache" is the one onCreate creates on Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An ArraySet keeps each url once, so adding a url that is already pending changes nothing.
     */
    private void addPending(String url)
    {
        if (pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    final boolean isPending(String url)
    {
        // A null url or an empty set gives false without a lookup.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Download and store an audio file into the cache.
     *
     * @param url source url
     * @param overwrite true if the audio file should be overwritten
     * @param autoplay true if the callback method should autoplay
     * @param callback what to call when finished, or null
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent callback)
    {
        // Returns true when the url is already pending, already cached with its file present, or
        // newly started. It returns false for a null or empty url, for no current map, and when
        // caching is disabled.
        boolean downloadStarted = true;

        // This url is already being downloaded
        if (isPending(url))
        {
            // An already pending url returns early, so it is not requested a second time and not
            // counted twice in activeDownloads.
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0)
        {
            if (!overwrite)
            {
                if (cacheMap.isCached(url))
                {
                    String filePath = cacheMap.getFilePath(url);
                    // A cached entry only counts when its file still exists on disk; otherwise the
                    // code goes on to download it again as if it were not cached.
                    if (new File(filePath).exists())
                    {
                        // The status is set to READY and ALREADY_IN_CACHE is sent instead of
                        // DOWNLOADED, so listeners can tell a cache hit from a finished download.
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.quavefen.jenniesolosongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FROM_URI", url);
                        broadcast.putExtra("com.quavefen.jenniesolosongs.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(broadcast);
                        return true;
                    }
                }
            }
            // Only download when caching is enabled
            if (CacheSettings.isEnabled())
            {
                // QUEUED is set before the downloader starts. The downloader receiver later moves
                // the item to DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                String destinationPath = cacheMap.getDirectory();
                File folder = new File(destinationPath);
                // The cache folder is created if it is missing, and the mkdirs result is not
                // checked.
                folder.mkdirs();
                // The destination path is made and stored in the map first, and TO_PATH below
                // reads it back from the map.
                destinationPath = cacheMap.createPath(url);
                cacheMap.setPath(url, destinationPath);
                Intent msg = new Intent(this, FileDownloader.class);

                msg.putExtra("com.quavefen.jenniesolosongs.extra.FROM_URI", url);
                msg.putExtra("com.quavefen.jenniesolosongs.extra.TO_PATH", cacheMap.getFilePath(url));
                msg.putExtra("com.quavefen.jenniesolosongs.extra.ACCEPT_HEADER", "audio/*");
                msg.putExtra("com.quavefen.jenniesolosongs.extra.AUTOPLAY", autoplay);
                // The request carries the cache file that is current now. The receiver compares it
                // with currentFileName, which may have changed by the time the result arrives, to
                // decide whether the result belongs to the current map.
                msg.putExtra("com.quavefen.jenniesolosongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // The request is stamped with its start time in milliseconds.
                msg.putExtra("com.quavefen.jenniesolosongs.extra.TIMESTAMP", System.currentTimeMillis());

                // Without a callback the AUTOPLAY_INTENT extra is left out, and the receivers then
                // read it as null and skip it.
                if (callback != null)
                {
                    msg.putExtra("com.quavefen.jenniesolosongs.extra.AUTOPLAY_INTENT", callback);
                }
                msg.putExtra("com.quavefen.jenniesolosongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                msg.putStringArrayListExtra("com.quavefen.jenniesolosongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                Notification notification =
                        getNotificationBuilder()
                                .setContentText("")
                                .build();
                // The count rises before the service starts, so each finished, cancelled or failed
                // result has a count to take back. The receivers stop the foreground state when it
                // drops to zero.
                activeDownloads++;
                // All downloads share one notification id, so each new download re-posts the same
                // foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(msg);
                // The url is marked pending last, and from then on a second download call for it
                // returns true early.
                addPending(url);
            } else
            {
                downloadStarted = false;
            }
        } else
        {
            downloadStarted = false;
        }
        return downloadStarted;
    }

    /** Download an audio file into the cache, without overwriting and without autoplay. */
    public final boolean requestDownload(String url)
    {
        return download(url, false, false, null);
    }

    /** Delete the cached audio file of an item and reset its cached state. */
    public final boolean deleteFile(String fileName)
    {
        // Ignore if either the cache is disabled or the file is not downloaded
        if (cacheMap != null && fileName != null && fileName.length() > 0 && CacheSettings.isEnabled() && cacheMap.isCached(fileName))
        {
            // A cached item with an empty stored path still returns true, without any change to
            // the item.
            String filePath = cacheMap.getFilePath(fileName);
            if (filePath != null && filePath.length() > 0)
            {
                File file = new File(filePath);
                if (file.exists())
                {
                    // The map is marked uncached and READY only when the listener reports success.
                    // On failure the item stays cached and an ERROR naming the path is sent.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener()
                    {
                        @Override
                        public final void onResult(boolean isDeleted)
                        {
                            if (isDeleted)
                            {
                                cacheMap.markCached(fileName, false);
                                cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, filePath);
                            } else
                            {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                    // True here means the deletion was handed to the task, not that the file is
                    // gone.
                    return true;
                } else
                {
                    // A file already missing from disk counts as deleted, so the entry is reset
                    // without a DELETED broadcast.
                    cacheMap.markCached(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gives false instead of failing when onDestroy has cleared the map.
     */
    public final boolean isCached(String fileName)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(fileName);
        }
        return false;
    }

    /**
     * Gives false when there is no map.
     */
    public final boolean hasFile(String fileName)
    {
        if (cacheMap != null)
        {
            return cacheMap.hasFile(fileName);
        }
        return false;
    }

    /**
     * Get the cache item for the file name, or an empty item when there is no cache map.
     */
    public final CacheItem getCacheItem(String fileName)
    {
        if (cacheMap != null)
        {
            return cacheMap.getCacheItem(fileName);
        }
        return CacheItem.empty();
    }

    /**
     * Gives an empty string rather than null when there is no map.
     */
    public final String getFilePath(String fileName)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(fileName);
        }
        return "";
    }

    /**
     * Set whether a given file is cached.
     */
    public final void markCached(String fileName, boolean isCached)
    {
        // Does nothing when there is no map.
        if (cacheMap != null)
        {
            cacheMap.markCached(fileName, isCached);
        }
    }

    /**
     * Load the info about cached items and statuses.
     */
    final void loadFile(String fileName)
    {
        // Starts the loader service unless that same name is already loading. Loading another name
        // replaces loadingFileName, so the earlier load's CANCELLED, FILE_NOT_FOUND and ERROR
        // results no longer match in the loader receiver.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
        {
            Intent msg = new Intent(this, AudioCacheLoader.class);
            msg.putExtra("com.quavefen.jenniesolosongs.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(msg);
            // Starting the queued name here clears the queue, so the saver receiver does not load
            // the same name again.
            if (fileName.equals(queuedLoadFileName))
            {
                queuedLoadFileName = "";
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap data)
    {
        // No point in trying to save again while an existing save is in progress
        if (fileName != null && fileName.length() > 0 && data != null && !fileName.equals(savingFileName))
        {
            Intent msg = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver service starts, so the
            // registry holds this map for that name while the save runs.
            registerCacheMap(fileName, data);
            msg.putExtra("com.quavefen.jenniesolosongs.extra.FILENAME", fileName);
            savingFileName = fileName;
            // The saver receiver copies this value into lastSaveTime when the save is confirmed.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on Android 8 and later and startService
            // on older versions.
            ContextCompat.startForegroundService(this, msg);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Sets up the broadcast manager, the notification channel and the current map, then registers
     * the four receivers. Each receiver is created only while its field is null.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. This one has low importance, no lights,
        // vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // This service never adopts the shared default map as its own; a fresh map with this
        // service's delete callback takes its place.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT_MAP)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // statusCallback is declared after cacheMap, so the field initializer could not attach it,
        // and it is attached here.
        cacheMap.statusCallback = statusCallback;
        // Creates the app's external files folder, which holds the cache folder
        getExternalFilesDir(null);

        if (downloaderReceiver == null)
        {
            // The downloader receiver listens for all five downloader results; DOWNLOADING,
            // DOWNLOADED and PROGRESS arrive while a download runs.
            IntentFilter filter = new IntentFilter("com.quavefen.jenniesolosongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quavefen.jenniesolosongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quavefen.jenniesolosongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quavefen.jenniesolosongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quavefen.jenniesolosongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quavefen.jenniesolosongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quavefen.jenniesolosongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quavefen.jenniesolosongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver clears the saving mark, so the first save of any
                // name can start.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quavefen.jenniesolosongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavefen.jenniesolosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavefen.jenniesolosongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavefen.jenniesolosongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Registering the loader receiver clears the loading mark, so the first load of
                // any name can start.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            // The updater receiver handles results of AudioCacheUpdater requests, which the
            // downloader receiver sends for downloads tagged with another cache file.
            IntentFilter filter = new IntentFilter("com.quavefen.jenniesolosongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavefen.jenniesolosongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavefen.jenniesolosongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers, saves the map if it changed, then detaches the callbacks.
     * savingFileName is cleared before the save, so a save still marked as running does not block
     * this final one.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any result of this save arrives after the saver receiver is gone, so this instance never
        // updates lastSaveTime for it.
        saveCurrent();

        // The map may stay in the static registry after this service ends, so its callbacks into
        // this instance are removed.
        if (cacheMap != null)
        {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY tells the system not to restart the
     * service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.quavefen.jenniesolosongs.AudioCache.action.START"))
        {
            // Starting needs no further action
        } else
        if (action.equals("com.quavefen.jenniesolosongs.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName. If both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last confirmed save; without it, the save always runs.
            if (!intent.getBooleanExtra("com.quavefen.jenniesolosongs.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveCache(fileName);
            }
        } else
        if (action.equals("com.quavefen.jenniesolosongs.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FILENAME");
            // An empty name falls back to currentFileName, and loadFile ignores the request when
            // both are empty.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else
        if (action.equals("com.quavefen.jenniesolosongs.AudioCache.action.SET_ITEM"))
        {
            // Not handled
        } else
        if (action.equals("com.quavefen.jenniesolosongs.AudioCache.action.DOWNLOAD"))
        {
            // A missing AUTOPLAY_INTENT extra arrives as null and is treated as no callback.
            download(intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FROM_URI"), intent.getBooleanExtra("com.quavefen.jenniesolosongs.extra.OVERWRITE", false), intent.getBooleanExtra("com.quavefen.jenniesolosongs.extra.AUTOPLAY", false), intent.getParcelableExtra("com.quavefen.jenniesolosongs.extra.AUTOPLAY_INTENT"));
        } else
        if (action.equals("com.quavefen.jenniesolosongs.AudioCache.action.DELETE"))
        {
            // FROM_URI carries the cache key that deleteFile takes as its file name.
            deleteFile(intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /** Records the time of the change, broadcasts status changes and forwards them to the external listener. */
    private CacheEventListener.StatusListener statusCallback = new CacheEventListener.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status)
        {
            // Each change makes hasUnsavedChanges true until a save that started after this moment
            // is confirmed.
            lastRequestTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.quavefen.jenniesolosongs.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.quavefen.jenniesolosongs.extra.STATUS", status.name());
            broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FILE", fileName);
            // Listeners get the status as its enum name in STATUS and the key in FILE.
            broadcastManager.sendBroadcast(broadcast);
            if (externalListener != null)
            {
                externalListener.onStatusChanged(fileName, status);
            }
        }
    };

    /** Tracks the progress and results of downloads done by the FileDownloader. */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles the five downloader results, each keyed by FROM_URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String currentFile = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is true when the download was requested for the cache file that is still
            // current. A result for another file still updates this map when the map holds that
            // url.
            boolean isCurrent = currentFile != null && currentFile.equals(currentFileName);

            // This test is a separate if, not part of the else chain below, but since the actions
            // differ at most one branch runs for an intent.
            if ("com.quavefen.jenniesolosongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FROM_URI");
                // cacheMap is used here and below without a null check. It becomes null only in
                // onDestroy, after this receiver has been unregistered.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasFile(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Marking the url pending again changes nothing when it is already in the set.
                    addPending(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.quavefen.jenniesolosongs.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.quavefen.jenniesolosongs.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.quavefen.jenniesolosongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.hasFile(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.TO_PATH");
                        // The item is marked cached and DOWNLOADED before the callback runs, so
                        // the callback sees the finished item.
                        cacheMap.markCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // For another cache file the updater's SAVED broadcast runs the callback
                        if (isCurrent && intent.getBooleanExtra("com.quavefen.jenniesolosongs.extra.AUTOPLAY", false))
                        {
                            PendingIntent callback = intent.getParcelableExtra("com.quavefen.jenniesolosongs.extra.AUTOPLAY_INTENT");
                            if (callback != null)
                            {
                                try
                                {
                                    // A PendingIntent that was cancelled is skipped, and the
                                    // download result still stands.
                                    callback.send();
                                } catch (PendingIntent.CanceledException ignore)
                                {
                                    //ignore
                                }
                            }
                        }

                        // wasPending is read before the url is removed below. A result for the
                        // current file counts down even when its url was not in the set.
                        boolean wasPending = isCurrent || isPending(fromUri);
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // When the last active download ends, the current map is saved if it
                        // changed and the foreground notification is removed. The clamp keeps
                        // extra results from pushing the count below zero.
                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded in that file by the AudioCacheUpdater
                    if (!isCurrent)
                    {
                        // A url held both by this map and by the other file is handled in the
                        // branch above and also sent to the updater.
                        String fileName = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.AUDIO_CACHE_FILENAME");
                        String filePath = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && filePath != null && !filePath.isEmpty())
                        {
                            Intent startWorker = new Intent("com.quavefen.jenniesolosongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied onto the updater request. KEY and PATH name the entry to set
                            // in that file.
                            startWorker.putExtras(intent.getExtras());
                            startWorker.putExtra("com.quavefen.jenniesolosongs.extra.AUDIO_CACHE_FILENAME", fileName);
                            startWorker.putExtra("com.quavefen.jenniesolosongs.extra.KEY", fromUri);
                            startWorker.putExtra("com.quavefen.jenniesolosongs.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, startWorker);
                        }
                    }
                }
            } else
            if ("com.quavefen.jenniesolosongs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.hasFile(fromUri))
                    {
                        // The byte counts are cast to int for setProgress. For example, 5000000 of
                        // 10000000 bytes fills half the bar.
                        long progressBytes = intent.getLongExtra("com.quavefen.jenniesolosongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.quavefen.jenniesolosongs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.TO_PATH");
                        Notification notification =
                                getNotificationBuilder()
                                .setContentText(fileNameOf(toPath))
                                .setProgress((int)totalBytes, (int) progressBytes, false)
                                .build();
                        // Using the startForeground id updates the foreground notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else
            if ("com.quavefen.jenniesolosongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.hasFile(fromUri))
                    {
                        // The item is marked CANCELLED whether or not it is pending.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // A cancelled download releases its pending url and active count the same
                        // way a finished one does, so the foreground state ends after the last
                        // outcome of any kind.
                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else
            if ("com.quavefen.jenniesolosongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.hasFile(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the url as FILE. Without
                        // one, the generic ERROR with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.quavefen.jenniesolosongs.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.quavefen.jenniesolosongs.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        } else
                        {
                            broadcastError();
                        }

                        // A failed download releases its pending url and active count the same way
                        // a finished or cancelled one does.
                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles the updater's results for downloads recorded in cache files other than the
         * current one.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.quavefen.jenniesolosongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.PATH");
                    // This branch runs the autoplay callback for downloads tagged with another
                    // cache file, which the downloader receiver does not run for them.
                    if (intent.getBooleanExtra("com.quavefen.jenniesolosongs.extra.AUTOPLAY", false))
                    {
                        PendingIntent callback = intent.getParcelableExtra("com.quavefen.jenniesolosongs.extra.AUTOPLAY_INTENT");
                        if (callback != null)
                        {
                            try
                            {
                                callback.send();
                            } catch (PendingIntent.CanceledException ignore)
                            {
                                //ignore
                            }
                        }
                    }

                    // A download for another file that this map does not hold stays pending after
                    // the downloader's DOWNLOADED, so this is where its active count is released.
                    // DOWNLOADED is broadcast with the key and path in both branches.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.quavefen.jenniesolosongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update only releases the pending key and the active count, and no
                // broadcast is sent.
                String key = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else
            if ("com.quavefen.jenniesolosongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.KEY");
                // A failed update is handled like a cancelled one, with no broadcast.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Manages cache saver statuses.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Acts only on results whose name matches savingFileName. Each of the three outcomes
         * clears that mark and then starts any queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.quavefen.jenniesolosongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String savedTo = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FILENAME");
                // Results for any other name, or with no name, are ignored.
                if (savedTo != null && savedTo.equals(savingFileName))
                {
                    // The save counts from when it started, so changes made while it ran stay unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.quavefen.jenniesolosongs.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.quavefen.jenniesolosongs.extra.FILENAME", savedTo);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    // A load that was queued while the save ran starts now.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else
            if ("com.quavefen.jenniesolosongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String cancelledFileName = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FILENAME");
                if (cancelledFileName != null && cancelledFileName.equals(savingFileName))
                {
                    broadcastCancelled(cancelledFileName);
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else
            if ("com.quavefen.jenniesolosongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String erroredFileName = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FILENAME");
                if (erroredFileName != null && erroredFileName.equals(savingFileName))
                {
                    // The generic ERROR carries no file name, so listeners cannot tell which save
                    // failed.
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Manages cache loader statuses.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles loader results. A MERGE_AND_DELETE load folds an older cache file into the
         * current map, and a normal load adopts the current file's map.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String loadedFile;
            String action = intent.getAction();
            if ("com.quavefen.jenniesolosongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                loadedFile = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FILENAME");
                if (loadedFile != null && loadedFile.length() > 0)
                {
                    // MERGE_AND_DELETE marks a load of another cache file. Its entries go into the
                    // current map, after which the file is deleted and remembered as not found.
                    if (intent.getBooleanExtra("com.quavefen.jenniesolosongs.extra.MERGE_AND_DELETE", false))
                    {
                        // A merge is skipped when the loaded file is the current one.
                        if (!loadedFile.equals(currentFileName))
                        {
                            AudioCacheMap cache = getCacheMap(loadedFile);
                            // Without a registered map for the loaded name, nothing is merged,
                            // deleted or broadcast.
                            if (cache != null)
                            {
                                cache.deleteCallback = deleteCallback;
                                cache.statusCallback = statusCallback;
                                if (cache != cacheMap && cacheMap != null)
                                {
                                    // The current map's entries are merged into the loaded map.
                                    // That map then becomes current and is registered under
                                    // currentFileName, so it serves the current name from here on.
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                registerCacheMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files folder, which is where the loaded cache file is deleted.
                                File file = getFileStreamPath(loadedFile);
                                final String foundFilePath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener()
                                    {
                                        @Override
                                        public final void onResult(boolean isDeleted)
                                        {
                                            // The result of deleting the merged file is ignored
                                        }
                                    });
                                    task.execute(foundFilePath);
                                }

                                // Remember that the merged file no longer exists
                                markNotFound(AudioCacheService.this, loadedFile);
                                // The old name is removed from the registry, so only
                                // currentFileName refers to the merged map.
                                if (loadedFile != null && loadedFile.length() > 0 && audioCacheMaps != null)
                                {
                                    audioCacheMaps.remove(loadedFile);
                                }
                                // Stamping the time marks the merged map as unsaved, so the next
                                // saveCurrent writes it under the current name.
                                lastRequestTime = System.currentTimeMillis();
                                broadcastLoaded(loadedFile);
                            }
                        }
                    } else
                    if (loadedFile.equals(currentFileName))
                    {
                        // With merge true, entries of the map in use are carried into the
                        // registered loaded map before it is adopted.
                        switchToFile(loadedFile, true);
                        if (loadedFile.equals(queuedLoadFileName))
                        {
                            queuedLoadFileName = "";
                        }
                        // The load counts as a change, so the adopted map is saved the next time
                        // saveCurrent runs.
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFile);
                        loadingFileName = "";
                    }
                }
            } else
            if ("com.quavefen.jenniesolosongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                loadedFile = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FILENAME");
                // Only a cancellation of the load in progress is reported and clears the loading
                // mark.
                if (loadedFile != null && loadedFile.equals(loadingFileName))
                {
                    broadcastCancelled(loadedFile);
                    loadingFileName = "";
                }
            } else
            if ("com.quavefen.jenniesolosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                loadedFile = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FILENAME");
                // For a merge load, a missing file is only remembered as not found and no error is
                // broadcast.
                if (intent.getBooleanExtra("com.quavefen.jenniesolosongs.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, loadedFile);
                } else
                if (loadedFile != null && loadedFile.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            } else
            if ("com.quavefen.jenniesolosongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                loadedFile = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.FILENAME");
                // Errors during a merge load are not broadcast, and for a normal load only the
                // load in progress is reported.
                if (!intent.getBooleanExtra("com.quavefen.jenniesolosongs.extra.MERGE_AND_DELETE", false)
                        && loadedFile != null && loadedFile.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}
