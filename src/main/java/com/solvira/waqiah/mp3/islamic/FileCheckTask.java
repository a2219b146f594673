package com.solvira.waqiah.mp3.islamic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file in the background if it is an existing file, then tells its callback.
 */
class FileCheckTask extends AsyncTask<String, Void, Boolean> {

    private final FileCheckCallback callback;

    FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        final File file = new File(paths[0]);
        return file.isFile() && file.delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onChecked(deleted);
    }
}
