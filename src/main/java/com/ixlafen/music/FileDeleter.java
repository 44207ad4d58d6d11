package com.ixlafen.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is given off the main thread, and hands the result to the callback on the
 * main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean returnValue);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is deleted; any others are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // Runs on the main thread. It also gets false when no file was there.
        callback.onDeleteResult(deleted);
    }
}
