package cloud.torviria.alqaryamralkazmy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME (the
 * registered map, else the one in its file) and saves that cache. It broadcasts SAVED, CANCELLED
 * (the service was destroyed first) or ERROR, each with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "cloud.torviria.alqaryamralkazmy.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final int NOTIFICATION_ID = 102;

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground rule as AudioCacheSaver, with the same notification under its own id.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        File file = getFileStreamPath(filename);
        String result;
        try {
            // The registered map comes first, so the change reaches the live cache. Otherwise the
            // file is read, and if there is no file a fresh map is made.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Downloads go straight into the cache directory, so the file name is the relative path.
            map.setLocalPath(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            // Pinned together with a non-empty path makes isAvailable true for key.
            map.setCached(key, true);
            // Tells the map's status listener, if it has one.
            map.setCacheStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // A registered map keeps these changes in memory even when CANCELLED; only the write
            // is skipped.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                map.write(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            // A failed read changes nothing; a failed write leaves the old file in place.
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
