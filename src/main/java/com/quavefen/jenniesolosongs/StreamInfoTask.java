/*
 * Takes a stream URL and builds the statistics page URL on the same server. It fetches that page
 * with timeouts, reads the body unless the task is cancelled, and hands the body to
 * StreamMetadata.parse. Every failure becomes StreamMetadata.empty(), so the listener never
 * receives null from this task.
 */
package com.quavefen.jenniesolosongs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from the /7.html page of the server that serves the stream
 * (same scheme, host and port). A page that can't be fetched or parsed gives
 * StreamMetadata.empty().
 */
public class StreamInfoTask extends InfoLoadTask<String, StreamMetadata> {

    public interface Listener {
        void onStreamInfoLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // The timeouts make a dead or silent server end the task instead of leaving it
            // blocked.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Such servers answer the page only to a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                // isCancelled is checked between reads, so cancellation stops the download early;
                // whatever was read so far is still parsed.
                while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                    body.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return StreamMetadata.parse(body.toString("UTF-8"));
        } catch (Exception e) {
            return StreamMetadata.empty();
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A null listener simply drops the result.
        if (listener != null) {
            listener.onStreamInfoLoaded(metadata);
        }
    }
}
