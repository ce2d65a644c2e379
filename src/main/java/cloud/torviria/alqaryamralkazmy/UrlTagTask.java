package cloud.torviria.alqaryamralkazmy;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads title, album, artist and year of the audio at an uri (remote or local).
 */
class UrlTagTask extends InfoLoaderTask<String, String[]> {
    private final TagTaskListener listener;

    UrlTagTask(TagTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map accepts network uris as well as local ones. The map
            // is empty, so no extra headers are sent.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any failure while opening or reading gives four nulls. onPostExecute then still
            // finds four entries, and the listener sees every tag as absent.
            return new String[4];
        } finally {
            // Runs after a read and after a failure alike, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // The indices follow the order of readTags: title, album, artist, year.
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }

    /** Title, album, artist and year of the retriever's source, null where absent. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // An IOException from release is dropped, since the task's result stands either way.
            retriever.release();
        } catch (IOException ignored) {
            // nothing left to free
        }
    }
}
