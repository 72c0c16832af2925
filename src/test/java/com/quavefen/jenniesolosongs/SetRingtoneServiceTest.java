/*
 * Tests the ringtone service end to end. A SQLite-backed content provider, registered under the
 * MediaStore authority, takes the audio rows the service writes, and a receiver records the
 * service's RINGTONE_SET and ERROR broadcasts. run starts the service with an audio item, the
 * shared playlist folder and a ringtone type, then idles every looper so the work and the
 * broadcast finish before the test checks them. One run serves a song over local HTTP and expects
 * its bytes copied into the public alarms directory. Another names a missing local file and
 * expects ERROR and no copy.
 */
package com.quavefen.jenniesolosongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** Test setup: Robolectric has no MediaStore provider, so this one keeps audio rows in SQLite. */
    public static class MediaProvider extends ContentProvider {
        /**
         * An in-memory database created in onCreate and closed in tearDown, so each test starts
         * with an empty audio table.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _size INTEGER,"
                    + " mime_type TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Ignores the URI: every query reads the audio table, with no grouping.
            return db.query("audio", p, s, a, null, null, o);
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // Appends the new row id to the given URI; a failed insert returns -1, which then
            // becomes the appended id.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, v));
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return db.update("audio", v, s, a);
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            // Deletes nothing and always reports zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // Reads the MIME type of the row whose _id is the URI's last segment. stringForQuery
            // throws when no such row exists.
            return DatabaseUtils.stringForQuery(db, "SELECT mime_type FROM audio WHERE _id=?",
                    new String[] { uri.getLastPathSegment() });
        }
    }

    Context app;
    MediaProvider provider;
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registering under MediaStore's authority routes the resolver's MediaStore URIs to this
        // provider.
        provider = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A filter matches only when it lists every category the broadcast carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        provider.db.close();
    }

    private void run(String uri, int type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Track one";
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, builder.build())
                .putExtra(SetRingtoneService.AUDIO_FOLDER, PlaylistManagerTest.FOLDER)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Creates a fresh service for each run and starts it with start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The service works on its own thread; then the broadcast is delivered on the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteTrackIsCopiedAndAnUnreadableOneBroadcastsError() throws IOException {
        byte[] song = "remote song".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            // Writes the whole body and closes the exchange so the service sees the end of the
            // stream.
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        try {
            run("http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3", RingtoneManager.TYPE_ALARM);
        } finally {
            // The server is stopped before the second run, which reads only a local name.
            server.stop(0);
        }
        // A relative name with no file behind it, so the copy fails and ERROR is broadcast.
        run("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), broadcasts);
        // A TYPE_ALARM run is expected to place its copy in the public alarms directory, named
        // after the last segment of the source URI.
        File alarms = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
        assertArrayEquals(song, Files.readAllBytes(new File(alarms, "song.mp3").toPath()));
        assertFalse(new File(alarms, "missing.wav").exists());
    }
}
