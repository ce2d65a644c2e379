/*
 * Tag reading for one packaged audio asset: doInBackground reads only the first descriptor passed,
 * through a MediaMetadataRetriever, and onPostExecute hands the four resulting values to the
 * listener given at construction.
 */
package cloud.torviria.alqaryamralkazmy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, album, artist and year of an audio asset; closes the descriptor when done.
 */
class AssetTagTask extends InfoLoaderTask<AssetFileDescriptor, String[]> {
    private final TagTaskListener listener;

    AssetTagTask(TagTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the retriever to the asset's own bytes within the
            // descriptor's file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return UrlTagTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A failed read yields four nulls, so onPostExecute can still index 0 to 3.
            return new String[4];
        } finally {
            UrlTagTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
