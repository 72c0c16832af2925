/*
 * Deletes files off the main thread and reports a single combined success flag.
 */
package com.quavefen.jenniesolosongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells the listener, on the main
 * thread, whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onResult(boolean isDeleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Using &= rather than && keeps deleting the remaining paths after a failure, and one
            // failure makes the result false; with no paths at all the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null listener is allowed, and the result is then dropped.
        if (listener != null) {
            listener.onResult(deleted);
        }
    }
}
