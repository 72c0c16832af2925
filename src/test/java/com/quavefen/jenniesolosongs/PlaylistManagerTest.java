/*
 * Tests the playlist manager service through its intents. Each command is an action string under
 * the manager's prefix, with extras under the extra prefix. start hands the commands to a freshly
 * created service and then delivers what it broadcasts. A receiver registered in setUp records
 * every broadcast, and the tests check those broadcasts together with the static current playlist
 * and load status. start pauses all background loopers before handing over commands, so several
 * commands queue together before the worker runs them. idle then runs the workers first and the
 * main looper last.
 */
package com.quavefen.jenniesolosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are built as PM + "action." + name and PM + "broadcast." + name; for
     * example, the load broadcast is PM + "broadcast.PLAYLIST_LOADED".
     */
    static final String PM = "com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.";
    /**
     * Extras are EXTRA + key, such as EXTRA + "FILENAME" or EXTRA + "STATUS".
     */
    static final String EXTRA = "com.quavefen.jenniesolosongs.PlaylistManager.extra.";
    static final String FOLDER = "Audio488962/playlist_922174_683406_488962";
    static final String FILE = "Audio488962_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every captured broadcast in arrival order; actions() and lastStatus() read from it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        // A filter matches only when it lists every category the broadcast carries, so the default
        // category is added for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static, so each test starts without one, and a SAVE fails unless
        // the test sets one.
        Audio488962_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs the manager's commands as Android does and delivers what it broadcasts. */
    static ServiceController<Audio488962_PlaylistManager> start(Intent... intents) {
        ServiceController<Audio488962_PlaylistManager> controller =
                Robolectric.buildService(Audio488962_PlaylistManager.class).create();
        // The worker waits until every command has been handed over, as a busy worker would
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).pause();
            }
        }
        for (int i = 0; i < intents.length; i++) {
            // Start ids run 1, 2, … in the order the intents are given, as Android numbers them.
            controller.get().onStartCommand(intents[i], 0, i + 1);
        }
        idle();
        return controller;
    }

    static void idle() {
        // Worker loopers run first so that their posts and broadcasts are queued before the main
        // looper delivers them.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent action(String name, String fileName) {
        return new Intent(PM + "action." + name).putExtra(EXTRA + "FILENAME", fileName);
    }

    static Intent expandIntent() {
        return action("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio488962_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio488962_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio488962_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio488962_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Builds a playlist in FOLDER owned by the screen class, with one item per URI titled "Title
     * of " plus the URI; for example, "a.wav" becomes "Title of a.wav".
     */
    static Playlist playlist(Context context, String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = FOLDER;
        expander.ownerClassName = "com.quavefen.jenniesolosongs.Audio488962";
        expander.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = uri;
            builder.title = "Title of " + uri;
            expander.items.add(builder.build());
        }
        return expander.build();
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the broadcast prefix, so the full error action becomes "ERROR".
            names.add(intent.getAction().substring((PM + "broadcast.").length()));
        }
        return names;
    }

    private String lastStatus() {
        // Reads the status of the most recent broadcast only.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsWithTheSameItems() {
        Playlist saved = playlist(app, "a.wav", "http://127.0.0.1/b.mp3");
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(1);
        Audio488962_PlaylistManager.setCurrentPlaylist(saved);
        start(action("SAVE", FILE));
        // Clearing the playlist forces the LOAD to build it from the saved file rather than return
        // the instance in memory.
        Audio488962_PlaylistManager.setCurrentPlaylist(null);

        start(action("LOAD", FILE));

        // The load broadcast, second in the list, carries the id of the saved playlist.
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions());
        assertEquals(saved.id, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, Audio488962_PlaylistManager.getStatus(app));
        Playlist loaded = Audio488962_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object equal in content: items, titles, folder, shuffle
        // order, shuffle mode and current index all survive the round trip.
        assertNotSame(saved, loaded);
        assertEquals(2, loaded.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(AudioItem.isSame(saved.getItem(i), loaded.getItem(i)));
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
        }
        assertEquals(FOLDER, loaded.folder);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void loadOfMissingOrUnreadableFileIsNotLoaded() throws Exception {
        start(action("LOAD", "missing.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", lastStatus());

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Truncated JSON, so parsing fails; the load reports ERROR_LOADING and leaves no
            // current playlist.
            out.write("{\"id\":".getBytes());
        }
        start(action("LOAD", "broken.json"));
        assertEquals("ERROR_LOADING", lastStatus());
        assertNull(Audio488962_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist(app, "a.wav"));
        // Saved two days ago (2 × 86400000 ms), which a plain LOAD action reports as STALE.
        file.savedTimeMillis = System.currentTimeMillis() - 2 * 86400000L;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            file.write(out);
        }

        start(action("LOAD", FILE));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", lastStatus());

        // The load intent for a playback request takes any age
        start(Audio488962_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(LoadStatus.FRESH, Audio488962_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveWithoutPlaylistOrFileNameIsAnError() {
        // No current playlist exists here, so SAVE fails with ERROR_SAVING.
        start(action("SAVE", FILE));
        assertEquals("ERROR_SAVING", lastStatus());

        Audio488962_PlaylistManager.setCurrentPlaylist(playlist(app, "a.wav"));
        // Without the FILENAME extra, SAVE fails too; both failures broadcast ERROR rather than
        // PLAYLIST_NOT_LOADED.
        start(new Intent(PM + "action.SAVE"));
        assertEquals(List.of("ERROR", "ERROR"), actions());
        assertEquals(LoadStatus.ERROR_SAVING, Audio488962_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelStopsQueuedLoad() {
        Audio488962_PlaylistManager.setCurrentPlaylist(playlist(app, "a.wav"));
        start(action("SAVE", FILE));
        // Drops the save's broadcasts, so only the outcome of the cancelled load is checked.
        broadcasts.clear();

        // Both intents are handed over while the worker is paused, so CANCEL arrives while LOAD is
        // still queued. The only broadcast expected is ERROR with status CANCELLED_LOADING.
        start(action("LOAD", FILE), new Intent(PM + "action.CANCEL"));

        assertEquals(List.of("ERROR"), actions());
        assertEquals("CANCELLED_LOADING", lastStatus());
    }
}
