/*
 * Deletes files off the main thread through AsyncTask and hands one combined outcome to an
 * optional callback.
 */
package lk.dawaselagnapalapala.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute() in the background and reports on the main thread whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Every path is tried even after a failure; File.delete also fails on a missing file
            // or a non-empty directory, and an empty path list counts as success.
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.callback != null) {
            this.callback.onResult(success);
        }
    }
}
