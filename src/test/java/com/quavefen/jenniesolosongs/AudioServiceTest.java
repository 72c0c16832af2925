/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, next,
 * previous and pause actions, then idling the main looper so queued playback work runs before each
 * assertion. setUp registers a local broadcast receiver that flattens every service broadcast into
 * a "NAME" or "NAME:value" string in events. It also hooks ShadowMediaPlayer creation so players
 * records every player in order, and the newest one holds the track now loaded. Each source the
 * shadow should play must first get media info through addTrack. tearDown destroys the service and
 * clears the data-source transform and the registered cache map, so tests stay independent.
 */
package com.quavefen.jenniesolosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every extra key; the receiver and command() append names such as STATE or
     * TRACK_INDEX to it.
     */
    private static final String X = "com.quavefen.jenniesolosongs.extra.";
    private static final String URL = "http://127.0.0.1:9/track";
    /**
     * Length in milliseconds the shadow gives every registered track; finishTrack idles exactly
     * this long so the current track reaches its end.
     */
    private static final int DURATION = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts seen so far, as flattened by the receiver; finishTrack clears it so assertions
     * see only what happened at the end of a track.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Shadows of every MediaPlayer created, in creation order; playing() reads the last one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised by every command so each start gets a fresh start id, as the platform would give.
     */
    private int startId;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.quavefen.jenniesolosongs.broadcast." + name);
        }
        // An intent filter matches only intents whose every category it lists, so broadcasts
        // carrying the default category would be missed without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so an action ending in ".STATE_CHANGED"
                // becomes "STATE_CHANGED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String value = intent.getStringExtra(X + "STATE");
                // A seek position or now-playing text replaces the state as the value; with none
                // of the three only the name is logged, e.g. "ERROR", while a state gives
                // "STATE_CHANGED:Playing".
                if (intent.hasExtra(X + "SEEK_POSITION")) {
                    value = String.valueOf(intent.getIntExtra(X + "SEEK_POSITION", -1));
                } else if (intent.hasExtra(X + "NOW_PLAYING_TEXT")) {
                    value = intent.getStringExtra(X + "NOW_PLAYING_TEXT");
                }
                events.add((value != null) ? name + ":" + value : name);
            }
        }, filter);
        // Asset tracks reach the player as a file descriptor; keying them by offset alone makes
        // the source built in bundledTrack equal the one the service opens from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        DataSource.reset();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private static void addTrack(DataSource source) {
        // Zero preparation delay, so a registered track becomes ready as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** Remote tracks URL0, URL1, ... that the MediaPlayer shadow can play. */
    private Playlist remotePlaylist(int count) {
        String[] uris = new String[count];
        for (int i = 0; i < count; i++) {
            uris[i] = URL + i;
            addTrack(DataSource.toDataSource(uris[i]));
        }
        // The service plays from this same object, so tests change its modes and items in place
        // and the service sees the change.
        Playlist playlist = PlaylistManagerTest.playlist(app, uris);
        service.setPlaylist(playlist);
        return playlist;
    }

    private void command(String action, int trackIndex) {
        // Calls onStartCommand directly rather than starting the service, then idles the main
        // looper so posted preparation and playback steps finish before the caller asserts.
        service.onStartCommand(new Intent(action).putExtra(X + "TRACK_INDEX", trackIndex), 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action) {
        command(action, 0);
    }

    private DataSource playing() {
        // Source of the newest player; throws if no player has been created yet.
        return players.get(players.size() - 1).getDataSource();
    }

    /** Plays to the end of the current track. */
    private void finishTrack() {
        events.clear();
        // Moving the clock on by one track length lets the shadow complete playback, so the
        // service's end-of-track handling picks what plays next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /** The bundled track, as the MediaPlayer gets it from the assets. */
    private DataSource bundledTrack() throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd(
                PlaylistManagerTest.FOLDER + "/track1.wav")) {
            // Uses the same descriptor, offset and length as an asset open, so with the transform
            // from setUp it compares equal to what the player receives.
            DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            addTrack(asset);
            return asset;
        }
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        Playlist playlist = remotePlaylist(3);
        // From index 1, next goes to 2; the next after that wraps to 0, and previous from 0 wraps
        // back to 2.
        command(service.getPlayAction(), 1);
        command(service.getNextAction());
        assertEquals(DataSource.toDataSource(URL + 2), playing());
        // Asked for, next goes past the end to the first track
        command(service.getNextAction());
        assertEquals(0, playlist.getCurrentIndex());
        command(service.getPreviousAction());
        assertEquals(DataSource.toDataSource(URL + 2), playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackAdvancesByRepeatModeInShuffleOrder() {
        Playlist playlist = remotePlaylist(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(List.of(2, 0, 1));
        // With order 2, 0, 1, finishing track 2 moves to track 0, the next entry in the shuffle
        // order, not to the next index.
        command(service.getPlayAction(), 2);

        finishTrack();
        assertEquals(DataSource.toDataSource(URL + 0), playing());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        finishTrack();
        assertEquals(DataSource.toDataSource(URL + 0), playing());
        assertTrue(events.contains("STATE_CHANGED:Playing"));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, finishing track 1, the last in the shuffle order, wraps to the order's
        // first entry, track 2.
        command(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(DataSource.toDataSource(URL + 2), playing());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, finishing the last track in the order emits only a Stopped broadcast
        // and leaves the index at 1.
        command(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(List.of("STATE_CHANGED:Stopped"), events);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void failingTrackIsReportedAndSkippedUntilAllFail() {
        Playlist playlist = remotePlaylist(2);
        // No media info is registered for this uri, so the shadow fails it; the service reports
        // ERROR and goes on to track 1.
        playlist.items.get(0).uri = URL + "-unplayable";
        command(service.getPlayAction());
        assertTrue(events.contains("ERROR"));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.items.get(1).uri = URL + "-unplayable";
        // Once both tracks fail, the service stops rather than trying them again in turn.
        command(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() throws Exception {
        remotePlaylist(1);
        Playlist saved = PlaylistManagerTest.playlist(app, URL + 0, URL + 1);
        saved.id = "other";
        // Written to app files under the name the load intent is given below, so loading reads
        // this playlist back.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("other.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(saved).write(out);
        }
        // remotePlaylist(1) registered only the first track, so the shadow needs media info for
        // the second before it can play it.
        addTrack(DataSource.toDataSource(URL + 1));
        Intent load = Audio488962_PlaylistManager.createLoadIntent(app, "other.json");

        // The playlist id differs from the loaded one, so the service cannot play yet: it shows
        // TITLE as the now-playing text and fires the load pending intent.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", "other")
                .putExtra(X + "TITLE", "Waiting")
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio488962_PlaylistManager.getActionPrefix())
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Waiting", service.getNowPlayingText());
        // The pending intent from getService appears to the shadow application as a started
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getComponent(), started.getComponent());

        // Running the load delivers the other playlist, and the waiting play then starts at index
        // 1.
        PlaylistManagerTest.start(started);

        assertEquals("other", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(DataSource.toDataSource(URL + 1), playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playWaitingForItsPlaylistStartsWhenItIsExpanded() throws Exception {
        DataSource asset = bundledTrack();
        // Made current with no tracks; the play names its id, so the service waits until it is
        // expanded with the bundled track.
        Playlist placeholder = PlaylistManagerTest.playlist(app);
        Audio488962_PlaylistManager.setCurrentPlaylist(placeholder);
        Intent load = Audio488962_PlaylistManager.createLoadIntent(app, "none.json");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(X + "PLAYLIST_ID", placeholder.id)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)), 0, 1);

        PlaylistManagerTest.start(PlaylistManagerTest.expandIntent());

        assertEquals(asset, playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void cachedCopyOfRemoteTrackPlaysFromItsSavedPosition() throws Exception {
        remotePlaylist(2);
        File copy = new File(app.getFilesDir(), "copy.mp3");
        // An empty file is enough: the shadow plays a source by its registered media info, not by
        // its content.
        assertTrue(copy.createNewFile());
        addTrack(DataSource.toDataSource(copy.getPath()));
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        // Records the local copy, marks it cached and saves a position of 250 ms for the first
        // track.
        cacheMap.setPath(URL + 0, copy.getPath());
        cacheMap.markCached(URL + 0, true);
        cacheMap.updateProgress(URL + 0, 250);
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);

        command(service.getPlayAction());
        assertEquals(DataSource.toDataSource(copy.getPath()), playing());
        assertFalse(service.isStreaming());
        // Playback resumes at the saved 250 ms instead of the start.
        assertEquals(250, service.getPosition());

        service.seekTo(600);
        shadowOf(Looper.getMainLooper()).idle();
        command(service.getPauseAction());
        // Pausing writes the seeked 600 ms back to the cache entry.
        assertEquals(600, cacheMap.getCacheItem(URL + 0).progress);
        // A copy that is gone from disk is streamed instead
        assertTrue(copy.delete());
        command(service.getPlayAction(), 0);
        finishTrack();
        // Finishing the track resets its saved position to 0, and the second track has no cache
        // entry, so it streams.
        assertEquals(0, cacheMap.getCacheItem(URL + 0).progress);
        assertEquals(DataSource.toDataSource(URL + 1), playing());
        assertTrue(service.isStreaming());
    }
}
