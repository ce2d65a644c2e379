/*
 * Runs downloads on the IntentService's single worker thread, one queued request at a time.
 * onStartCommand first sees every intent on the main thread, so a CANCEL records its time in the
 * shared cancels map right away and cuts the running connection. The worker checks that map before
 * connecting, after connecting, on every read and at the end, and reports the outcome once. The
 * worker and onStartCommand share the running request and connection through the two volatile
 * fields.
 */
package cloud.torviria.alqaryamralkazmy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. It broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A cancelled or failed download
 * leaves no file behind.
 * <p>
 * CANCEL (FROM_URI, TIMESTAMP) is handled in onStartCommand, so it reaches a running download: it
 * cancels every download of that uri requested at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "cloud.torviria.alqaryamralkazmy.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * Each broadcast's action is this prefix plus the outcome's name, for example BROADCAST +
     * "PROGRESS".
     */
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Used both to open the connection and for each read.
     */
    private static final int TIMEOUT_MILLIS = 20000;
    /**
     * PROGRESS broadcasts are sent at most about this often, plus one at the end.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** uri -> TIMESTAMP of its latest CANCEL */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /** The running request and its connection, for CANCEL to cut. */
    private volatile Intent current;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A later CANCEL of the same uri replaces the earlier time; a missing TIMESTAMP reads
            // as 0.
            cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            Intent running = current;
            HttpURLConnection runningConnection = connection;
            // Fields are read into locals first because the worker can clear them at any time. The
            // disconnect makes the blocked read throw, and the worker then reports CANCELLED, not
            // ERROR.
            if (running != null && runningConnection != null && isCancelled(running)) {
                runningConnection.disconnect();
            }
        }
        // A CANCEL is queued as well, so the service stops only after the last request.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        // A download requested at 100 is cancelled by a CANCEL stamped 150, but one requested at
        // 200 after that CANCEL is not.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL intents are queued to the worker too, but their work was done in onStartCommand.
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        String error = null;
        // Set before connection; onStartCommand disconnects only when both are set.
        current = request;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            c.setConnectTimeout(TIMEOUT_MILLIS);
            c.setReadTimeout(TIMEOUT_MILLIS);
            c.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
            connection = c;
            // Catches a CANCEL that arrived before connection was set, when onStartCommand could
            // not yet cut it.
            if (!isCancelled(request)) {
                error = download(request, c, target);
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            // The field is null if openConnection or setup threw before it was assigned.
            HttpURLConnection c = connection;
            connection = null;
            current = null;
            if (c != null) {
                c.disconnect();
            }
        }
        // Cancel is checked before error, so the exception thrown by a cut connection is reported
        // as CANCELLED. The target may hold a partial file in both cases, so it is deleted.
        if (isCancelled(request)) {
            target.delete();
            send(broadcast("CANCELLED", request));
        } else if (error != null) {
            target.delete();
            send(broadcast("ERROR", request).putExtra(EXTRA_ERROR_MESSAGE, error));
        } else {
            send(broadcast("DOWNLOADED", request));
        }
    }

    /** Copies the answer to target; returns an error message, or null when done or cancelled. */
    private String download(Intent request, HttpURLConnection c, File target) throws IOException {
        c.connect();
        // A CANCEL during connect returns null; onHandleIntent then reports CANCELLED.
        if (isCancelled(request)) {
            return null;
        }
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            return "HTTP " + code + " " + c.getResponseMessage();
        }
        String type = c.getContentType();
        List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Parameters are dropped before the exact match, so "audio/mpeg; charset=x" is compared as
        // "audio/mpeg".
        if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
            return "Unacceptable content type " + type;
        }
        send(broadcast("DOWNLOADING", request));
        // -1 when the server sends no length; the completeness check below is then skipped.
        long total = c.getContentLength();
        long done = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            int n;
            while (!isCancelled(request) && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk is reported at once.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    sendProgress(request, done, total);
                }
            }
        }
        if (isCancelled(request)) {
            return null;
        }
        // A stream that ends after 1000 of 2000 announced bytes returns an error, and the partial
        // file is deleted.
        if (total >= 0 && done != total) {
            return "Incomplete download: " + done + " of " + total + " bytes";
        }
        // Sent regardless of the throttle, so receivers see the final count.
        sendProgress(request, done, total);
        return null;
    }

    private void sendProgress(Intent request, long done, long total) {
        send(broadcast("PROGRESS", request)
                .putExtra(EXTRA_PROGRESS_BYTES, done)
                .putExtra(EXTRA_TOTAL_BYTES, total));
    }

    private Intent broadcast(String name, Intent request) {
        // Every extra of the request, including FROM_URI and TIMESTAMP, is copied so receivers can
        // tell which download the broadcast is about.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
