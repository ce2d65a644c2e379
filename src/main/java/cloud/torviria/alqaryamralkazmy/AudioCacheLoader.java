package cloud.torviria.alqaryamralkazmy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache file FILENAME (in the app's files, format in {@link AudioCacheMap}) into a new
 * map, registers it with {@link AudioCacheService#registerCache} and broadcasts LOADED; otherwise
 * FILE_NOT_FOUND, CANCELLED (the service was destroyed meanwhile) or ERROR. Every broadcast
 * echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "cloud.torviria.alqaryamralkazmy.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result;
        // A missing file is reported before any read. A file with a malformed line makes read
        // throw, which gives ERROR.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.read(file);
                // Checked after the read, so a service destroyed during a long read does not
                // register its map.
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action ends with the result, e.g.
        // "cloud.torviria.alqaryamralkazmy.AudioCacheLoader.broadcast.LOADED". Receivers must list
        // CATEGORY_DEFAULT in their filters to match.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
