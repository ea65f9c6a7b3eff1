package com.quavanor.koleksipop;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the callback on the main thread. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /** True when every file was deleted. */
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // With &= rather than &&, every path is tried even after one fails. One failure makes
            // the result false, and no paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, so the callback may touch views.
        callback.onDeleted(success);
    }
}
