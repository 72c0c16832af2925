/*
 * Runs the tag read for a packaged track on a background thread and passes the tags, or null, to
 * the listener.
 */
package com.quavefen.jenniesolosongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track from its asset descriptor, which it closes when done.
 */
public class LocalInfoTask extends InfoLoadTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public LocalInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used; any others are neither read nor closed.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track out of the packed asset file, which can hold
            // other data around it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are freed whether or not the read succeeded.
            release(retriever);
            try {
                afd.close();
            } catch (Exception e) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
