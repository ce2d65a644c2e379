/*
 * Gets a SHOUTcast server's status for a stream uri. doInBackground keeps only the scheme and
 * authority of that uri, downloads the page and removes its HTML with Html.fromHtml. It then
 * splits the remaining line into seven fields. Each failure path returns the shared empty
 * instance, so onPostExecute always passes the listener a non-null result that it can compare with
 * StreamMetadata.empty().
 */
package cloud.torviria.alqaryamralkazmy;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page /7.html of a live stream's server and hands the listener
 * its metadata, or StreamMetadata.empty() when the page cannot be had or read.
 */
class StreamInfoTask extends InfoLoaderTask<String, StreamMetadata> {

    /**
     * Gets the single result that onPostExecute hands over.
     */
    interface Listener {
        void onStreamInfoLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            final Uri stream = Uri.parse(uris[0]);
            final URL url = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 15 seconds, which ends in the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast serves the page, not the stream, only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Html.fromHtml removes the tags and decodes entities, so only the comma-separated
            // line is left; the body is read as UTF-8.
            return parse(Html.fromHtml(body.toString("UTF-8")).toString().trim());
        } catch (IOException | RuntimeException e) {
            // A malformed uri, a failed connection or a cut-off read all end as the empty result.
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                // Disconnects on every path, those that return early included.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onStreamInfoLoaded(metadata);
    }

    /**
     * Reads "currentListeners,status,peak,max,unique,bitrate,songTitle"; the title may hold commas.
     */
    private static StreamMetadata parse(String line) {
        // A limit of 7 keeps the title's commas: "5,1,9,100,7,128,Song, Part 2" leaves fields[6]
        // as "Song, Part 2".
        final String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // A non-numeric count, e.g. an empty field, makes the whole page count as unreadable.
            return StreamMetadata.empty();
        }
    }
}
