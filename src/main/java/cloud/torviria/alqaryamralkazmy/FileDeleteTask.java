package cloud.torviria.alqaryamralkazmy;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports the outcome on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        /** success is true when every file was deleted. */
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= does not short-circuit, so every file is tried after a failure. A file that
            // is already gone counts as a failure, because delete returns false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread. With no paths, success is true.
        callback.onDeleteFinished(success);
    }
}
