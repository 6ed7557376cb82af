package com.dorvania.ZikosAppsDev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result back on the main thread
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Receives the result of a deletion
     */
    public interface DeleteCallback {
        /**
         * @param deleted Whether or not the file was deleted
         */
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Delete the files with the given paths
     *
     * @param paths The paths of the files to delete
     * @return true if every file was deleted; false otherwise
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths at all counts as failure.
        boolean ret = paths.length > 0;

        for (String path : paths) {
            // The delete comes before the &&, so every file is tried even after one fails. For
            // example, if a fails and b is deleted, the result is false.
            ret = new File(path).delete() && ret;
        }

        return ret;
    }

    /**
     * Hand the result to the callback
     *
     * @param deleted Whether or not the files were deleted
     */
    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            // onPostExecute runs on the main thread.
            callback.onDeleteResult(deleted);
        }
    }
}
