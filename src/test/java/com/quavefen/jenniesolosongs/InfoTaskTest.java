/*
 * Tests two background loaders of track info under Robolectric: one reads the tags of a remote
 * source, and the other reads a status page served beside a stream. Both listeners append to the
 * shared results list in the order their callbacks arrive, so assertions index results by call
 * order. Each task goes through finish, which blocks on the task's result and then idles the main
 * looper so the listener is called before any assertion runs.
 */
package com.quavefen.jenniesolosongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
    /**
     * Holds a String[] of four tags for each tag callback and a StreamMetadata for each stream
     * callback.
     */
    final List<Object> results = new ArrayList<>();
    final InfoLoadTask.Listener listener = new InfoLoadTask.Listener() {
        @Override
        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
            results.add(new String[] { title, album, artist, year });
        }
    };

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until doInBackground returns, and only after that is onPostExecute queued
        // on the main looper. Idling before get() could leave the callback undelivered.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unreadableSourceStillAnswersWithNoTags() throws Exception {
        String bad = "http://127.0.0.1/bad.mp3";
        // Makes setting this URL as the retriever's data source throw. The task must still call
        // back once, with all four tags null, which is what new String[4] holds.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad),
                new IllegalArgumentException());
        finish(new RemoteInfoTask(listener).execute(bad));

        assertEquals(1, results.size());
        assertArrayEquals(new String[4], (String[]) results.get(0));
    }

    @Test
    public void streamTaskReadsSevenHtmlBesideTheStream() throws Exception {
        // A one-element array lets the handler lambda read the current page while the test swaps
        // its contents between the two runs.
        final String[] page = { "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>" };
        // Port 0 lets the system pick a free port, which is read back when the stream URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
            @Override
            public void onStreamInfoLoaded(StreamMetadata metadata) {
                results.add(metadata);
            }
        };
        // The handler serves only /7.html, so the task has to derive that path from the stream
        // URL's host and port rather than fetch /live/stream.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream";
        try {
            finish(new StreamInfoTask(streamListener).execute(stream));
            // The third field is not a number, and the second callback is expected to be the very
            // instance StreamMetadata.empty() returns (assertSame).
            page[0] = "<html><body>12,1,thirty,100,9,128,Song</body></html>";
            finish(new StreamInfoTask(streamListener).execute(stream));
        } finally {
            server.stop(0);
        }

        // The first page's comma-separated fields map in order to current listeners 12, status 1,
        // peak 30, max 100, unique 9 and bitrate 128. Everything after the sixth comma, including
        // its own comma, becomes the title "Band - Song, live".
        StreamMetadata metadata = (StreamMetadata) results.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live", metadata.getSongTitle());
        assertSame(StreamMetadata.empty(), results.get(1));
    }
}
