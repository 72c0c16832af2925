/*
 * Shared helpers for the track info tasks: they read four tags from a MediaMetadataRetriever,
 * release it, and hand the result to the Listener.
 */
package com.quavefen.jenniesolosongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's information for the track info dialog. The screen keeps
 * whichever one runs and cancels it when the dialog is cancelled; a cancelled task calls no
 * listener.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year from a retriever whose source is set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order is fixed as title, album, artist, year at indexes 0 to 3, which deliver relies
        // on; a tag the source lacks comes back null.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(MediaMetadataRetriever retriever) {
        // release is wrapped so that a failure while freeing the retriever never replaces the
        // task's result or escapes a finally block.
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free
        }
    }

    /**
     * A source that can't be read gives no tags, so the dialog falls back to the item's own title.
     */
    static void deliver(Listener listener, String[] tags) {
        if (listener != null) {
            if (tags == null) {
                // Four nulls give the listener the same call as a source that has no tags.
                tags = new String[4];
            }
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
