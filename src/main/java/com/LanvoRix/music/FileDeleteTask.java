package com.LanvoRix.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. Success means every file was deleted; a missing
 * file counts as a failure. The callback runs on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // Keeps going after a failure so every path is tried. An empty path list gives true.
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; callback must not be null.
        callback.onDeleteFinished(success);
    }
}
