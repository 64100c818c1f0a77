/*
 * doInBackground runs on a worker thread and folds each delete result into one flag, which
 * onPostExecute hands to the callback on the main thread.
 */
package com.evlanex.suarapikatayamhutan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread whether
 * every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure; for example, paths
            // a and b with a missing give false, yet b is deleted. With no paths the result is
            // true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the deletes still happen.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
