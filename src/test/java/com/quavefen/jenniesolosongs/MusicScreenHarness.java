/*
 * Serves as the base for tests that drive the music screen. Before each test it fakes mounted
 * storage, file-descriptor data sources and a fixed media duration. It also starts an HTTP server
 * on the port named by the remote track URL, creates a ServiceHost for the screen's services and
 * opens the activity. Helpers tap rows, open context menus and pick toolbar items, idling the main
 * looper after each action so its effects are visible. open and play also wait through
 * host.runUntil, so started services get to run. After each test the activity, services, server
 * and static playlist and cache state are torn down, so no test inherits another's state.
 */
package com.quavefen.jenniesolosongs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the music screen as its user does, with its services run by a ServiceHost and a server
 * on this machine at the port the track settings name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class MusicScreenHarness {
    /**
     * Every shadow media player reports this duration in milliseconds for any source.
     */
    static final int DURATION = 2000;
    final Application app = RuntimeEnvironment.getApplication();
    final String remoteUrl = app.getString(R.string.Audio488962_remote_track_url);
    /**
     * 3000 zero bytes served as the remote track; subclasses can override serve to answer other
     * paths.
     */
    final byte[] song = new byte[3000];
    HttpServer server;
    ServiceHost host;
    ActivityController<Audio488962> controller;
    Audio488962 screen;
    AudioService audio;

    @Before
    public void startScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Maps a file-descriptor source at any offset to the key "fd@" plus that offset, so
        // descriptor-based sources resolve to a DataSource in Robolectric's media shadows.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Binds to the port written in the remote track URL, so the app's own resource reaches
        // this server; the URL must name an explicit port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(remoteUrl).getPort()), 0);
        server.createContext("/", exchange -> {
            byte[] body = serve(exchange.getRequestURI().getPath());
            // For a path serve does not know, it answers 404 with length -1, which HttpServer
            // treats as no response body; the empty write then only closes the stream.
            exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null) ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write((body != null) ? body : new byte[0]);
            }
        });
        server.start();
        // The host must exist before open, because open waits on services that the activity starts
        // and binds through it.
        host = ServiceHost.forMusicScreen();
        audio = host.get(AudioService.class);
        open();
    }

    /** The server's answer to a path (null: 404). */
    byte[] serve(String path) {
        return path.equals(Uri.parse(remoteUrl).getPath()) ? song : null;
    }

    @After
    public void stopScreen() {
        // controller is null when stopActivity already ran or setup never finished.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.destroy();
        server.stop(0);
        // These reset static state that outlives the activity: the descriptor transform, the
        // current playlist and the cache map registered under "audio_cache.dat".
        DataSource.reset();
        Audio488962_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Starts the screen (closing the one open) and waits for its list. */
    void open() {
        // Destroys any open screen first, so only one activity ever talks to the shared services.
        stopActivity();
        controller = Robolectric.buildActivity(Audio488962.class).setup();
        screen = controller.get();
        // The list counts as ready once its adapter has at least one item, which needs the
        // services to deliver the playlist. runUntil fails after 10 s if that never happens.
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    void stopActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        // Idling first flushes pending layout. findViewHolderForAdapterPosition returns null for
        // rows that are not laid out, such as rows scrolled off screen, and that trips the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row and waits until its track plays. */
    void play(int position) {
        row(position).performClick();
        // A tap counts as done only when the service is playing and its playlist's current index
        // is the tapped position.
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(position));
    }

    /** The entries of a row's context menu, opened by a long-press. */
    List<String> rowMenu(int position) {
        ListView entries = openRowMenu(position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
        }
        // Dismissing the menu leaves no dialog open, so the next long-press's menu is the latest
        // dialog again.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    /** Long-presses a row and picks the entry of its context menu. */
    void rowMenu(int position, String entry) {
        ListView entries = openRowMenu(position);
        ListAdapter adapter = entries.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getTitle().toString().equals(entry)) {
                // Clicks the first entry whose title matches and stops; if no title matches, an
                // AssertionError names the entry and the row.
                shadowOf(entries).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + entry + " for row " + position);
    }

    private ListView openRowMenu(int position) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row's context menu shows as an AlertDialog whose list adapter yields MenuItem
        // objects.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Picks an item of the toolbar's options menu (or of one of its submenus). */
    void menu(int id) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Switches to the submenu that holds id, so that performIdentifierAction is called on the
        // menu that directly contains the item.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).hasSubMenu() && (menu.getItem(i).getSubMenu().findItem(id) != null)) {
                menu = menu.getItem(i).getSubMenu();
            }
        }
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    MenuItem menuItem(int id) {
        // Looks the id up from the toolbar's top-level menu.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }
}
