/*
 * Drives one MediaPlayer at a time through a small state machine. play(index) releases the old
 * player, picks a data source (cached file, network URL or asset descriptor) and prepares
 * asynchronously; onPrepared seeks to the cache's saved position and starts; onCompletion and
 * onError move on through the playlist. Commands arrive as start intents on the main thread, while
 * bound clients call the public methods directly. A PLAY for a playlist not yet loaded waits in
 * pendingPlaylistId until onPlaylistLoaded or onPlaylistExpanded hands it over. Every change of
 * state, track, text or position is announced by local broadcast.
 */
package com.quavefen.jenniesolosongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * A bound and started service that plays a {@link Playlist} with the platform's MediaPlayer:
 * bundled tracks from the assets (the playlist's folder + the item's uri), remote tracks by URL, or
 * the audio cache's copy of a remote track when it has one; a track the cache keeps resumes at its
 * saved position. At the end of a track it moves on by the playlist's shuffle and repeat modes. It
 * reports what it does by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_BASE = "com.quavefen.jenniesolosongs.audio.action.";
    static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    private static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    private static final String ACTION_STOP = ACTION_BASE + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_BASE + "NEXT";

    private static final String EXTRA_BASE = "com.quavefen.jenniesolosongs.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_BASE + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_BASE + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_BASE + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_BASE + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_BASE + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_BASE + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";

    private static final String BROADCAST_BASE = "com.quavefen.jenniesolosongs.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_BASE + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_BASE + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_BASE + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String CHANNEL_ID = "playback";

    /**
     * The running instance, which the playlist manager's results are handed to. Main thread only.
     */
    private static AudioService runningService;

    /**
     * Tracks that failed in a row. Each failure skips to the next track until every track of the
     * playlist has failed; then playback stops.
     */
    public int errorCount = 0;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True only when a remote track has no cached file on disk and is read from its URL.
     */
    private boolean streaming;
    /**
     * Set by a passing focus loss and by setAutoResume; the next focus gain consumes it.
     */
    private boolean autoResume;
    /**
     * Copied from each start intent that carries PLAYER_TYPE and echoed in every state broadcast;
     * an intent without the extra keeps the previous value.
     */
    private int playerType;
    private String nowPlayingText = "";
    /**
     * A PLAY of a playlist that is being loaded: the id and the track to play once it arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /**
     * The playlist manager's ERROR broadcast: the playlist a PLAY waits for will not come.
     */
    private final BroadcastReceiver managerErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An ERROR that arrives while no PLAY is waiting is ignored, so errors from an earlier
            // load do not surface.
            if (pendingPlaylistId != null) {
                pendingPlaylistId = null;
                broadcastError(getString(R.string.audio_error_loading_playlist));
            }
        }
    };

    /**
     * The manager has loaded a saved playlist (called on its worker thread).
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The manager has expanded a playlist (called on its worker thread).
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * On the main thread, the running service plays the playlist when a PLAY waits for it.
     */
    private static void handOver(final Playlist playlist) {
        // The post moves the handover off the manager's worker thread, because runningService and
        // pendingPlaylistId are main-thread state.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // Only the playlist a PLAY is still waiting for is taken; a later PLAY of another
                // id, or a stop, makes this one be dropped.
                if ((service != null) && (playlist != null) && (playlist.id != null) &&
                        playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    // An index that the loaded playlist does not hold makes play stop the service.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // runningService is cleared in onDestroy only while it still names this instance, so a
        // handover that arrives after the service is gone finds null and is dropped.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only keeps the service running; PLAY, PAUSE, STOP, PREVIOUS and NEXT control playback.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no command and leaves playerType unchanged.
        String action = (intent != null) ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS with no playlist passes -1, which play turns into a stop.
            play((playlist != null) ? playlist.previous() : -1);
        } else if (ACTION_NEXT.equals(action)) {
            advance(Playlist.AdvanceReason.MANUAL);
        }
        // With START_NOT_STICKY, the system does not restart the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Both calls run even if focus or the receiver were never taken; LocalBroadcastManager
        // ignores unregistering a receiver it does not hold.
        audioManager.abandonAudioFocus(this);
        broadcastManager.unregisterReceiver(managerErrorReceiver);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist, resuming it when it is the paused current track. A PLAY
     * naming another playlist (PLAYLIST_ID) first loads it through PLAYLIST_LOAD_INTENT.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: PLAYLIST_ID "b" while playlist "a" is loaded saves the id and index, shows
        // TITLE as the now-playing text and fires the load intent; the track itself starts in
        // handOver.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (prefix != null) {
                IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // Unregistering first keeps a repeated PLAY from leaving the receiver registered
                // twice or on an old prefix's filter.
                broadcastManager.unregisterReceiver(managerErrorReceiver);
                broadcastManager.registerReceiver(managerErrorReceiver, filter);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                    return;
                }
            } catch (PendingIntent.CanceledException e) {
                // reported below
            }
            // Reached with no load intent or a cancelled one: calling the receiver directly clears
            // the wait and broadcasts the loading error.
            managerErrorReceiver.onReceive(this, intent);
        } else if ((state == State.Paused) && (playlist != null) && playlist.isCurrentIndex(index)) {
            resume();
        } else {
            // With no track chosen yet, Play starts the first track of the play order
            play(((playlist != null) && !playlist.isValidIndex(index)) ?
                    playlist.next(Playlist.AdvanceReason.MANUAL) : index);
        }
    }

    private void play(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // keepPosition runs before releasePlayer because it reads the outgoing player while
        // currentItem still names the old track, so the cache saves where that track was left.
        keepPosition();
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // TRACK_CHANGED carries no extras; getCurrentItem already returns the new item by the time
        // it is sent.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText((currentItem.title != null) ? currentItem.title : currentItem.uri);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // onPrepared acts only while the state is Preparing, so this must come before
        // prepareAsync.
        setState(State.Preparing);
        try {
            AudioCacheMap cacheMap = getCacheMap();
            // A track counts as cached only if the map says so and the file still exists; an empty
            // path gives a File that does not exist, so playback falls through to streaming or the
            // asset.
            File cached = new File(((cacheMap != null) && cacheMap.isCached(currentItem.uri)) ?
                    cacheMap.getFilePath(currentItem.uri) : "");
            streaming = currentItem.isRemote() && !cached.exists();
            if (cached.exists()) {
                player.setDataSource(cached.getPath());
            } else if (streaming) {
                player.setDataSource(currentItem.uri);
            } else {
                // Example: folder "lists/rock" and uri "a.mp3" open lists/rock/a.mp3 from the
                // app's assets.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    fd.close();
                }
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or a bad URL takes the same path as a playback error, skipping ahead
            // or stopping.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player already released or replaced, and a prepare that
        // finished after a stop.
        if ((mp != player) || (state != State.Preparing)) {
            return;
        }
        // A track that gets prepared ends the run of failures.
        errorCount = 0;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        AudioCacheMap cacheMap = getCacheMap();
        if ((cacheMap != null) && cacheMap.hasFile(currentItem.uri)) {
            // A cached track resumes at its saved progress; a finished track was set back to 0 by
            // onCompletion.
            mp.seekTo(cacheMap.getCacheItem(currentItem.uri).progress);
        }
        mp.start();
        setState(State.Playing);
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The next time, the track starts from the beginning
        releasePlayer();
        savePosition(0);
        // Passing COMPLETED lets the playlist choose by its shuffle and repeat modes; an index
        // that is not valid makes play stop.
        advance(Playlist.AdvanceReason.COMPLETED);
    }

    /**
     * Skips to the next track until every track has failed, then reports the error. It is sent
     * after the move or the stop (whose handler blanks the screen's title), so that it stays shown.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        errorCount++;
        // The message is built before moving on, while nowPlayingText still names the failed
        // track.
        String message = getString(R.string.audio_error_playing,
                nowPlayingText);
        // Example: with 3 tracks, the first and second failures advance and the third (errorCount
        // 3, not below size 3) stops; a prepared track in between resets the count.
        if ((playlist != null) && (errorCount < playlist.size())) {
            advance(Playlist.AdvanceReason.ERROR);
        } else {
            stop();
        }
        broadcastError(message);
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * A passing loss of audio focus (a call, another app's sound) pauses and, while auto resume is
     * on, resumes when focus comes back. A lasting loss pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // A gain with autoResume off, as after a lasting loss or a pause by the user, leaves
            // playback paused.
            if (autoResume) {
                autoResume = false;
                resume();
            }
        } else if (isPlaying()) {
            pause();
            // Only AUDIOFOCUS_LOSS is lasting; transient losses, including ones that allow
            // ducking, pause and set autoResume.
            autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    private void advance(Playlist.AdvanceReason reason) {
        play((playlist != null) ? playlist.next(reason) : -1);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // Saving on pause keeps the cache record current while the track sits paused.
            keepPosition();
            setState(State.Paused);
        }
    }

    private void resume() {
        // Only a paused player restarts; in any other state the call does nothing.
        if (state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        // Clearing the pending id makes a handover that arrives after the stop be ignored.
        pendingPlaylistId = null;
        keepPosition();
        releasePlayer();
        streaming = false;
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        // stopSelf ends the started service; while clients are still bound, the instance stays
        // alive.
        stopSelf();
    }

    /**
     * The audio cache's map when the current track is one it may keep (remote, not live), else null.
     */
    private AudioCacheMap getCacheMap() {
        // Live streams never use the cache, so they neither resume at a saved position nor play
        // from a file.
        return ((currentItem != null) && currentItem.isRemote() && !currentItem.type.isLiveStream()) ?
                AudioCacheService.getCacheMap(getString(R.string.audio_cache_file)) : null;
    }

    /**
     * Saves the current track's position in its cache record, if it has one.
     */
    private void savePosition(int millis) {
        AudioCacheMap cacheMap = getCacheMap();
        if ((cacheMap != null) && cacheMap.hasFile(currentItem.uri)) {
            cacheMap.updateProgress(currentItem.uri, millis);
        }
    }

    private void keepPosition() {
        // Only a prepared player, Playing or Paused, reports a position worth saving.
        if ((player != null) && (isPlaying() || isPaused())) {
            savePosition(player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is also stored on the playlist object, where other holders of it can read
            // it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Null becomes "", so receivers and the notification never get a null title.
        nowPlayingText = (text != null) ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match, as the manager ERROR filter above does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * While playing, the service runs in the foreground with a notification that opens the
     * playlist's screen.
     */
    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // Without a source class name, the notification opens nothing when tapped.
        if (playlist.source != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.source), 0));
        }
        // startForeground with the same id replaces the notification, so each prepared track
        // refreshes its title.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Playing a remote track from the network.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return (currentItem != null) && (state != State.Stopped);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * In milliseconds; 0 until the track is prepared.
     */
    public int getDuration() {
        // Guarded by state, so callers may ask at any time and get 0 while a track is preparing or
        // stopped.
        return (isPlaying() || isPaused()) ? player.getDuration() : 0;
    }

    /**
     * In milliseconds; -1 when unknown.
     */
    public int getPosition() {
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isPlaying() || isPaused()) {
            // The seek is announced with the requested position; nothing waits for MediaPlayer to
            // finish seeking.
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public void setAutoResume(boolean autoResume) {
        // Lets a client arm or clear resuming on the next focus gain, overriding what the last
        // focus loss decided.
        this.autoResume = autoResume;
    }

    /**
     * These getters let bound clients build start intents without the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The playlist's repeat mode; without a playlist there is nothing to set.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Changes the playlist object itself, so the mode stays with the playlist.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported as defaults.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
