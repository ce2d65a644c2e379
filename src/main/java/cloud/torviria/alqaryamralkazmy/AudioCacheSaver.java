package cloud.torviria.alqaryamralkazmy;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered cache {@link AudioCacheService#findCache}(FILENAME) to the app's file
 * FILENAME and broadcasts SAVED, CANCELLED (the service was destroyed first) or ERROR, each with
 * FILENAME. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "cloud.torviria.alqaryamralkazmy.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /**
     * Differs from the updater's 102 and the player's 1, so the notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 101;

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache saving services, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        // "audio_cache" is AudioCacheService's channel; this builder does not create it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after
        // starting, or the system ends the app. This runs on the main thread for every start,
        // before the worker handles the intent.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no cache is registered under filename; the result then stays ERROR.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        // Checked before writing, so a destroyed service writes nothing.
        if (destroyed) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // result stays ERROR
            }
        }
        // Removes the notification before the result is broadcast.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
