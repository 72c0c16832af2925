/*
 * Reads a remote track's tags in the background and passes the result, or null on failure, to the
 * listener.
 */
package com.quavefen.jenniesolosongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class RemoteInfoTask extends InfoLoadTask<String, String[]> {
    private final Listener listener;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad URL, an unreachable URL or an empty params array throws a RuntimeException
            // inside this try, and the result is null.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success path and the failure path, so the retriever is always
            // released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
