/*
 * Runs playlist loading, expanding and saving one request at a time on the worker thread of an
 * IntentService and reports each outcome through local broadcasts. Each request sets a LoadStatus
 * that is held in a volatile field and also written to private SharedPreferences, so other
 * components can poll it through the static status helpers without binding to the service. A load
 * reads a PlaylistFile, checks its age and makes the result the static current playlist. An expand
 * builds a larger playlist from that current one using string-array resources and can save it
 * afterwards. A cancel request is handled in onStartCommand on the main thread, so it takes effect
 * while a queued task is still running, and onDestroy also cancels unfinished reads and
 * expansions.
 */
package com.quavefen.jenniesolosongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the results by local broadcast.
 */
public class Audio488962_PlaylistManager extends IntentService {

    private static final String ACTION_BASE = "com.quavefen.jenniesolosongs.Audio488962.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    /**
     * CANCEL is the only action acted on in onStartCommand; onHandleIntent still receives it
     * afterwards and does nothing with it.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    /**
     * Broadcasts use the same base string as the actions but a ".broadcast." segment, so a request
     * and a result never share an action string.
     */
    private static final String BROADCAST_BASE = "com.quavefen.jenniesolosongs.Audio488962.PlaylistManager";
    /**
     * LOADED carries the filename and playlist id; NOT_LOADED carries the filename and the status
     * name, such as STALE or NOT_FOUND, that explains why nothing was loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * ERROR always carries the status name, plus the filename or playlist id when the failing path
     * knows it; see broadcastError.
     */
    private static final String BROADCAST_ERROR = BROADCAST_BASE + ".broadcast.ERROR";
    private static final String EXTRA_BASE = "com.quavefen.jenniesolosongs.PlaylistManager";
    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

    /**
     * File name
     */
    public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    /**
     * Read only by the load branch; when the extra is missing the one-day default applies, and 0
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

    /**
     * Resource ids of the string arrays used to expand a playlist
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only by the expand branch and only when the filename extra is not "".
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

    // One day
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Every ACTION_ constant is this prefix plus "action." and a name, so prefix + "action.LOAD"
     * equals ACTION_LOAD, which lets a caller recognise this service's actions by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    /**
     * Static so the playlist outlives each service instance; a successful load or expand replaces
     * it, while save and expand read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy change these on the main thread while
     * onHandleIntent uses them on the worker thread. Each task replaces playlistFile or
     * playlistExpander with its own object, so a cancel reaches whichever one is current.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set only by a cancel request and never cleared within an instance, so once it is set every
     * later load or expand handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read this
     * field, not the preferences.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private static final String PREFS_NAME = "com.quavefen.jenniesolosongs.Audio488962.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio488962_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audio488962_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist in a background thread.
     *
     * @param context  - context to start service
     * @param filename - filename to load from within application's internal storage
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Naming the component class makes the intent explicit, so it reaches this service, and
        // the action selects the load branch.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio488962_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Reads the persisted value, not the field, so any component holding a ContextWrapper can call
     * it; it returns UNKNOWN when no status was ever stored.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
            String statusString = preferences.getString(PREFS_KEY_STATUS, LoadStatus.UNKNOWN.name());
            result = LoadStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Updates the field first and then commits synchronously, so by the time a broadcast goes out
     * the stored status matches the one the broadcast carries.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        // Reads the stored value, so a LOADING or EXPANDING written earlier stays reported until
        // the next setStatus replaces it.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDED and SAVED both count as not busy here.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or "" filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a PlaylistFile whose state goes from WRITING to WRITTEN or FAILED;
     * MODE_PRIVATE replaces any earlier file of that name, and SAVED with its broadcast follows
     * only when writing, flushing and closing all succeed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {

            try {
                playlistFile.state = Playlist.PlaylistFile.State.WRITING;
                DataOutputStream stream = null;
                // Mark the file as being written in case we're killed
                try {
                    stream = new DataOutputStream(new BufferedOutputStream(
                            openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistFile.write(stream);
                    playlistFile.state = Playlist.PlaylistFile.State.WRITTEN;
                } catch (IOException e) {
                    // FAILED is recorded on the PlaylistFile and the exception is rethrown so the
                    // outer handler reports ERROR_SAVING.
                    playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                    throw e;
                } finally {
                    // An IOException from flush or close also reaches the outer catch. SAVED is
                    // therefore set only when both the write and the close succeed. The stream is
                    // closed even when the flush fails.
                    if (stream != null) {
                        try {
                            stream.flush();
                        } catch (IOException e) {
                            throw e;
                        } finally {
                            stream.close();
                        }
                    }
                }

                setStatus(LoadStatus.SAVED);
                // Prepare a broadcast intent to indicate we've saved the playlist.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);

            } catch (IOException e) {
                // Any IOException from opening, writing, flushing or closing ends here as
                // ERROR_SAVING plus an ERROR broadcast with the filename.
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }

    }

    /**
     * Sends the current status field, so every caller runs setStatus first; a null filename or id
     * is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Prepare a broadcast intent to indicate an error.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the read finished without cancel or failure and the file is
     * young enough; in every other case it returns null and leaves the reason in status for
     * onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before reading so the time spent reading does not count towards the file's
                // age.
                long timeNow = System.currentTimeMillis();
                playlistFile.read(this, filename);

                // A read can end CANCELLED or FAILED without throwing. In that case no playlist is
                // returned. FAILED is reported here as ERROR_LOADING, CANCELLED by onHandleIntent.
                if (!playlistFile.isCancelled() &&
                        playlistFile.state != Playlist.PlaylistFile.State.FAILED) {

                    // Example: with maxAge 86,400,000 (one day) and a file saved 90,000,000 ms
                    // before timeNow, fileAge exceeds maxAge and the status becomes STALE. A saved
                    // time later than now gives a negative age and is also STALE. With maxAge 0
                    // any age is accepted.
                    long fileAge = timeNow - playlistFile.savedTimeMillis;
                    if (maxAge > 0 && (fileAge < 0L || fileAge > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // AudioService receives the fresh playlist here, before onHandleIntent
                        // makes it current and broadcasts it.
                        result = new Playlist(playlistFile, this);
                        setStatus(LoadStatus.FRESH);
                        // tell AudioService about the loaded playlist
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one since FileNotFoundException is a
                // subclass; a missing file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }

        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the playlist that ACTION_SAVE and ACTION_EXPAND work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Mark unfinished file work as cancelled
        if (status != LoadStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.State.READING ||
                        playlistFile.state == Playlist.PlaylistFile.State.WRITING)) {
            // A file being read or written is marked CANCELLED, except while the status is SAVING,
            // so a save in progress keeps its WRITING state.
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING ||
                        playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING)) {
            // Only a PENDING or EXPANDING expander is cancelled; a finished one is left as it is.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle a request to execute asynchronous task in background
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the system restarts the service; it is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename is checked, so even a rejected request
                // replaces the previous status.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0 here; only intents built without this extra get
                // the one-day default.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // The three checks catch a cancel request, a file marked cancelled by
                // onStartCommand or onDestroy, and an expander still cancelled from an earlier
                // expand on this instance.
                if (!cancelled &&
                        (playlistFile == null || !playlistFile.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {

                    if (playlist != null) {
                        // Prepare a broadcast intent to indicate we've loaded the playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // The current playlist changes only on a successful load; a stale, missing
                        // or failed load keeps the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A cancelled load ends with an ERROR broadcast carrying CANCELLED_LOADING,
                    // not with NOT_LOADED.
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(LoadStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                String filename = null;
                // Expansion always starts from the static current playlist, which a load or
                // setCurrentPlaylist must have set; without one the request ends with
                // ERROR_EXPANDING and no ids.
                Playlist playlist = currentPlaylist;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfter = false;

                if (playlist != null) {

                    // Each missing resource id extra falls back to 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only a filename of "" turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING for it.
                    saveAfter = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point stops the request before any
                    // resources are read, reporting CANCELLED_EXPANDING with the playlist id.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (playlistExpander != null) {
                                // The four arrays go to addTracks in this order. If no playlist
                                // comes out of this block, the request ends below with
                                // ERROR_EXPANDING.
                                String[] expandedFiles = resources.getStringArray(filesResId);
                                String[] expandedTitles = resources.getStringArray(titlesResId);
                                String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                                String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the playback state and where the list comes from over
                                // so that expanding does not reset the current track or modes.
                                playlistExpander.currentIndex = playlist.getCurrentIndex();
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.path = playlist.folder;
                                playlistExpander.ownerClassName = playlist.source;
                                playlistExpander.expandMode = playlist.expandMode;

                                expandedPlaylist = playlistExpander.
                                        addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).
                                        build();
                            }

                        }
                    }

                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel during building wins over a built playlist, so that playlist is dropped
                // and the current playlist stays as it was.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (expandedPlaylist != null) {

                    setStatus(LoadStatus.EXPANDED);

                    // AudioService learns of the new playlist before it becomes current and before
                    // listeners get the EXPANDED broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist); // tell AudioService the playlist is expanded

                    if (expandedPlaylist != null) {
                        // Prepare a broadcast intent to indicate we've expanded the playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so listeners see EXPANDED first
                    // and then SAVED or an ERROR, and the status moves on through SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; this branch saves whatever playlist is
                // current, and with none it ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for each start, while onHandleIntent handles
        // queued intents one at a time, so a cancel handled here reaches a task that is already
        // running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel at once instead of queueing behind the current task
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation of unfinished work.
                stopSelf();
            }
        }
        // The super call is what queues each intent, the cancel included, for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
