/*
 * Runs an Android service that owns the current audio cache map, keeps named maps in a static
 * registry, and drives separate loader, saver, downloader and updater services, whose results come
 * back as local broadcasts handled by four inner receivers. Requests arrive either as start
 * actions in onStartCommand or as direct calls on a bound instance, and outcomes are announced
 * again as AudioCache broadcasts. currentFileName, pendingLoadName, pendingSaveName and
 * queuedFileName tie each asynchronous reply to the request it answers, and loader and saver
 * replies are checked against them before they change any state. Downloads hold the service in the
 * foreground, counted by activeDownloadCount; when the count falls to zero the current cache is
 * saved if it changed and the notification is removed. Change tracking compares lastChangeTime,
 * stamped by cacheListener, with lastSaveTime, set when a save is confirmed.
 */
package cloud.torviria.alqaryamralkazmy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {


    /**
     * Capacity handed to the AudioCacheMap constructor everywhere a map is created here: the field
     * initializer, selectCache and onCreate, so every map this service makes shares it.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }


    /**
     * Maps cache file names to maps, shared by all instances and by static callers of findCache
     * and registerCache. It stays null until the first registerCache call with a non-empty key,
     * and both static methods treat null as an empty registry.
     */
    private static Map<String, AudioCacheMap>   cacheRegistry;

    /**
     * Keys whose download this service has queued or seen start. The set is replaced by null
     * whenever its last key is removed, so null and empty mean the same, and isPendingDownload
     * checks for null first.
     */
    private Set<String>                         downloadingNames;

    /**
     * Each receiver is created and registered once in onCreate, guarded by its null check, and
     * unregistered and cleared in onDestroy.
     */
    private AudioCacheUpdaterReceiver           updaterReceiver;
    private FileDownloaderReceiver              downloaderReceiver;
    private AudioCacheLoaderReceiver            loaderReceiver;
    private AudioCacheSaverReceiver             saverReceiver;

    /**
     * Name under which the current map is registered; empty means the current map has no file yet.
     * It is sent as AUDIO_CACHE_FILENAME with every download, so a later downloader reply can tell
     * whether the cache was switched while it ran.
     */
    private String                              currentFileName = "";
    /**
     * File name of the load started by startLoader and not yet answered. onCreate sets it to
     * empty; CANCELLED, FILE_NOT_FOUND and ERROR replies from the loader act only when their name
     * equals it.
     */
    private String                              pendingLoadName;
    /**
     * File name of the save started by startSaver and not yet answered. startSaver skips a request
     * for this same name, and saver replies for any other name are ignored.
     */
    private String                              pendingSaveName;
    /**
     * Name to load once the running save ends; each saver reply for the pending save starts it and
     * clears it, and it is also cleared when a load for it starts or finishes.
     */
    private String                              queuedFileName = "";
    /**
     * Optional extra receiver of status changes; cacheListener calls it after sending its
     * broadcast when it is not null.
     */
    private AudioCacheStatusListener            statusListener;

    /**
     * Built once by getNotificationBuilder and reused, so text and progress set on it stay in
     * effect for every later notification built from it.
     */
    private NotificationCompat.Builder          notificationBuilder;
    private NotificationManager                 notificationManager;
    /**
     * Raised once per started download by startForegroundNotification and lowered when a tracked
     * download ends, is cancelled or fails. It is clamped at zero; reaching zero is what saves the
     * cache and leaves the foreground.
     */
    private int                                 activeDownloadCount;
    private LocalBroadcastManager               localBroadcaster;

    /**
     * All three are wall-clock milliseconds; only hasUnsavedChanges compares lastChangeTime with
     * lastSaveTime, and saveStartTime is copied into lastSaveTime when the save it stamps is
     * confirmed.
     */
    private long                                lastSaveTime;
    private long                                saveStartTime;
    private long                                lastChangeTime;


    /**
     * Every call passes the same notification id, so repeated downloads replace one foreground
     * notification instead of adding more, while the count records how many must finish before
     * stopForeground.
     */
    private void startForegroundNotification(Notification n) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, n);
    }


    /**
     * Given to every AudioCacheMap this service creates or adopts. A successful delete becomes a
     * DELETED broadcast; a failed one becomes an ERROR broadcast whose message is the
     * unable_to_delete_file string filled with the path.
     */
    private AudioCacheMap.CacheDeleteListener   deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onCacheDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initializers in order, so deleteListener is already set when this map is
     * built; moving this field above it would pass null. The map gets no status listener here;
     * onCreate attaches cacheListener.
     */
    private AudioCacheMap                       currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Status listener attached to the current map by selectCache, onCreate and the merge path of
     * the loader receiver. Stamping lastChangeTime here is what makes hasUnsavedChanges true after
     * any reported status change.
     */
    private AudioCacheStatusListener            cacheListener = new AudioCacheStatusListener() {
        @Override
        public void onCacheStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            // cache status changed
            Intent broadcast = new Intent();
            // The status travels as its enum name, so a receiver can turn it back into a
            // CacheItem.CacheStatus with valueOf.
            broadcast.setAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.STATUS", status.name());
            broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.FILE", key);
            localBroadcaster.sendBroadcast(broadcast);
            if (statusListener != null) {
                statusListener.onCacheStatusChanged(key, status);
            }
        }
    };

    /**
     * This makes keyName the current cache. If no cache is registered under that name, a fresh
     * one is registered and the loader is started to fill it from file. Otherwise the
     * registered one is reused with this service's listeners. When is_async is true, entries of
     * the previous current cache are merged into the selected one, fresh or registered.
     */
    private void selectCache(String keyName, boolean is_async) {

        AudioCacheMap newCache;

        // The registry lookup happens inside the condition. findCache returns null for an empty
        // keyName too, so that case creates a new map which registerCache and startLoader then
        // both ignore, leaving an unnamed current map.
        if ((newCache = findCache(keyName)) == null)
        {
            newCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            newCache.statusListener = cacheListener;
            // With is_async, entries of the map being replaced are copied into the new one before
            // it becomes current.
            if (is_async && currentCache != null)
                newCache.addAll(currentCache);
            currentCache = newCache;

            // Registering before the loader starts means the LOADED reply, which calls selectCache
            // again for the same name, finds this map in the registry and reuses it rather than
            // creating another map and starting a second load.
            registerCache(keyName, currentCache);
            startLoader(keyName);
        }
        else
        {
            // A registered map may carry no listeners, for example one whose listeners onDestroy
            // cleared, so this service's listeners are attached again before it becomes current.
            newCache.onDeleteListener = deleteListener;
            newCache.statusListener = cacheListener;

            // The identity check keeps a map from being merged into itself, which happens when
            // LOADED arrives for the name whose map is already current.
            if (is_async)
                if (currentCache != null)
                    if (newCache != currentCache)
                        newCache.addAll(currentCache);

            currentCache = newCache;
        }

        // Set in both branches and only after currentCache changes, so it names the map just
        // selected.
        currentFileName = keyName;
    }

    /**
     * Saves the current map under keyName, which need not be currentFileName; startSaver ignores
     * an empty name and a name whose save is still pending.
     */
    private void saveCache(String keyName) {
        startSaver(keyName, currentCache);
    }

    // saves the cache of a running service, or asks the service to save it if it has changed
    static void saveCacheIfChanged(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveCurrentCache();
            return;
        }
        Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }


    /**
     * Error with a readable message and the key it concerns.
     */
    void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.FILE", key);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Error with no message and an empty FILE extra, used when the failing load, save or download
     * has no message to pass on; receivers cannot tell from it which file failed.
     */
    void broadcastError() {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.FILE", "");
        localBroadcaster.sendBroadcast(errorBroadcast);
    }

    /**
     * Static so callers without a service instance can reach registered maps; a null or empty key,
     * an unknown key or a registry not yet created all give null.
     */
    public static AudioCacheMap findCache(final String key)
    {
        if (key != null && key.length() > 0)
        {
            if (AudioCacheService.cacheRegistry != null)
            {
                return AudioCacheService.cacheRegistry.get(key);
            }
        }

        return null;
    }

    /**
     * Passing a null cache removes the entry for key; a null or empty key is ignored, and the
     * registry is created on first use.
     */
    public static void registerCache(final String key, AudioCacheMap cache)
    {
        if (key == null || key.length() == 0)
            return;

        if (AudioCacheService.cacheRegistry == null)
            AudioCacheService.cacheRegistry = new ConcurrentHashMap<>();

        if (AudioCacheService.cacheRegistry == null) {
            return;
        }

        if (cache != null)
            AudioCacheService.cacheRegistry.put(key, cache);
        else
            AudioCacheService.cacheRegistry.remove(key);
    }


    // Remembers in the service preferences that a cache file is not to be
    // loaded for merging again
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            // The flag is stored under notfound_ plus the file name in the private preferences
            // file AudioCacheService, the same key loadAndMerge reads; apply writes it to disk
            // asynchronously.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", 0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which stores downloads meant for a cache that was
     * not current. SAVED with a non-empty key runs the autoplay intent if asked and broadcasts
     * DOWNLOADED; CANCELLED and ERROR send nothing and only release a download this service still
     * tracks.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String  key;
            String  broadcastName = intent.getAction();

            if ("cloud.torviria.alqaryamralkazmy.AudioCacheUpdater.broadcast.SAVED".equals(broadcastName)) {
                key = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.PATH");
                    if (intent.getBooleanExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent cancelled by its creator throws
                                // CanceledException on send; autoplay is then skipped and the rest
                                // of the handling goes on.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { /* nothing */ }
                        }
                    }
                    // Only a key still in downloadingNames lowers the count. The downloader
                    // receiver removes a tracked key when it handles DOWNLOADED itself, so if that
                    // happened first the key is gone here and one download does not lower the
                    // count twice.
                    if (isPendingDownload(key)) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(key);
                            if (downloadingNames.isEmpty()) {
                                downloadingNames = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The clamp keeps the count at zero if more releases arrive than downloads
                        // started. At zero the cache is saved if it changed, and
                        // stopForeground(true) also removes the notification.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("cloud.torviria.alqaryamralkazmy.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastName)) {
                key = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(key);
                            if (downloadingNames.isEmpty()) {
                                downloadingNames = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("cloud.torviria.alqaryamralkazmy.AudioCacheUpdater.broadcast.ERROR".equals(broadcastName)) {
                key = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(key);
                            if (downloadingNames.isEmpty()) {
                                downloadingNames = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply changes the current map only when it was queued for
     * the current file name or its key is already cached in the current map; a DOWNLOADED reply
     * for another file name is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String  key;
            String  message;
            String  broadcastName = intent.getAction();

            String fname = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.AUDIO_CACHE_FILENAME");
            // False when the download carries no file name or was queued under another one.
            // Example: queued while a.cache was current, then switchCache to b.cache; the reply
            // names a.cache and counts only if the key is cached in b's map.
            boolean isCurrentFileCache = fname != null && fname.equals(currentFileName);

            if ("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.DOWNLOADING".equals(broadcastName)) {
                key = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFileCache || currentCache.isCached(key)) {
                        message = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.TO_PATH");
                        // Tracking here as well as in queueDownload is harmless because the set
                        // ignores a key it already holds.
                        currentCache.setCacheStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        trackDownload(key);
                        Intent downloading = new Intent();
                        downloading.setAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", key);
                        downloading.putExtra("cloud.torviria.alqaryamralkazmy.extra.TO_PATH", message);
                        localBroadcaster.sendBroadcast(downloading);
                    }
                }
            }
            if ("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.DOWNLOADED".equals(broadcastName)) {
                key = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFileCache || currentCache.isCached(key)) {
                        message = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.TO_PATH");
                        // The cached flag is set before the status. If the map reports the status
                        // change to cacheListener, lastChangeTime moves forward and the
                        // saveCurrentCache call below sees unsaved changes.
                        currentCache.setCached(key, true);
                        currentCache.setCacheStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) { /* nothing*/ }
                            }
                        }
                        // Computed before the key is removed, because isPendingDownload is false
                        // once it is gone; a reply for the current file releases a count even if
                        // the key was never tracked.
                        boolean needStopForeground = (isCurrentFileCache || isPendingDownload(key));
                        if (downloadingNames != null) {
                            downloadingNames.remove(key);
                            if (downloadingNames.isEmpty()) {
                                downloadingNames = null;
                            }
                        }
                        // DOWNLOADED goes out before a possible save and stopForeground, so
                        // listeners hear of the file first.
                        broadcastDownloaded(key, message);
                        if (needStopForeground) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrentFileCache) {

                        // if download was started for non-current cache, let
                        // AudioCacheUpdater store it in that cache
                        message = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.TO_PATH");

                        // All three names are needed for the updater to know the cache, the key
                        // and the file; if any is missing nothing is forwarded.
                        if (fname != null && !fname.isEmpty()
                                && key != null && !key.isEmpty()
                                && message != null && !message.isEmpty()) {
                            // send message to AudioCacheUpdater
                            Intent cupdater = new Intent("cloud.torviria.alqaryamralkazmy.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the reply, the autoplay ones included, so the
                            // updater receives them too; the three puts after this overwrite any
                            // copied extras of the same name.
                            if (intent != null)
                                cupdater.putExtras(intent.getExtras());
                            cupdater.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUDIO_CACHE_FILENAME", fname);
                            cupdater.putExtra("cloud.torviria.alqaryamralkazmy.extra.KEY", key);
                            cupdater.putExtra("cloud.torviria.alqaryamralkazmy.extra.PATH", message);
                            // From API level O, a service started with startForegroundService has
                            // to call startForeground soon after; ContextCompat uses plain
                            // startService on older levels.
                            ContextCompat.startForegroundService(AudioCacheService.this, cupdater);
                        }
                    }
                }
            } else
            if ("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.PROGRESS".equals(broadcastName)) {
                key = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFileCache || currentCache.isCached(key)) {
                        // setProgress takes ints, so both byte counts are narrowed; they stay
                        // exact only up to Integer.MAX_VALUE bytes.
                        long progressBytes   = intent.getLongExtra("cloud.torviria.alqaryamralkazmy.extra.PROGRESS_BYTES", 0);
                        long fullDownloadSize = intent.getLongExtra("cloud.torviria.alqaryamralkazmy.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.TO_PATH");
                        String filename = "";
                        // Takes the text after the last '/' or, if there is none, after the last
                        // backslash. Example: /sdcard/a/song.mp3 gives song.mp3; song.mp3 has no
                        // separator, pos becomes 0 and the whole path is kept.
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            if (pos >= 0) pos++; else pos = 0;
                            filename = path.substring(pos);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) fullDownloadSize, (int) progressBytes, false)
                                .build();
                        // Uses the foreground notification's id, so progress redraws that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else
            if ("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.CANCELLED".equals(broadcastName)) {
                key = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFileCache || currentCache.isCached(key)) {
                        // No broadcast of its own is sent here; the count is released only for the
                        // current file or a tracked key, as with DOWNLOADED.
                        currentCache.setCacheStatus(key, CacheItem.CacheStatus.CANCELLED);

                        if (isCurrentFileCache || isPendingDownload(key)) {
                            if (downloadingNames != null) {
                                downloadingNames.remove(key);
                                if (downloadingNames.isEmpty()) {
                                    downloadingNames = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else
            if ("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.ERROR".equals(broadcastName)) {
                key = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFileCache || currentCache.isCached(key)) {
                        currentCache.setCacheStatus(key, CacheItem.CacheStatus.ERROR);
                        message = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.ERROR_MESSAGE");
                        // With a message the error names its key; without one broadcastError is
                        // used, which leaves FILE empty.
                        if (message != null && message.length() > 0) {
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ERROR");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.ERROR_MESSAGE", message);
                            errorBroadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.FILE", key);
                            localBroadcaster.sendBroadcast(errorBroadcast);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFileCache || isPendingDownload(key)) {
                            if (downloadingNames != null) {
                                downloadingNames.remove(key);
                                if (downloadingNames.isEmpty()) {
                                    downloadingNames = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Announces a finished file with the key as FROM_URI and the local path as TO_PATH; the
     * updater receiver sends it too for downloads stored in another cache.
     */
    void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", key);
        broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent by queueDownload instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", key);
        broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent through deleteListener and after an asynchronous delete in deleteCachedFile succeeds.
     */
    void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", key);
        broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Carries a cache file name, not a key; it answers cancelled loads and saves, not downloads.
     */
    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(broadcast);
    }



    /**
     * The saver is given only the file name, so the map is registered under it first. A second
     * request for the name already pending starts nothing; saveStartTime is stamped as the save
     * starts, for use when SAVED comes back.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if ( ! filename.equals(pendingSaveName) ) {
                Intent loader = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                loader.putExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME", filename);
                pendingSaveName = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, loader);
            }
        }
    }


    /**
     * Each bind returns a new ServiceBinder built around this instance, through which callers
     * reach the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return false if you don't require onRebind() to be called
        return true;
    }

    /**
     * Runs once per instance before any start request or bind reaches it, so every receiver is
     * registered before the first load, save or download is started.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API level O; the id audio_cache must match the one
        // getNotificationBuilder uses. Low importance with no lights, vibration or badge keeps the
        // download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY_CACHE map, then attaches cacheListener, which the
        // field initializer did not.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheListener;

        // Every filter also names CATEGORY_DEFAULT; a broadcast matches a filter only if each of
        // its categories is listed in it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.alqaryamralkazmy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("cloud.torviria.alqaryamralkazmy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.alqaryamralkazmy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Empty rather than null from here on, so the equals checks in the receivers
                // compare against an empty name.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.alqaryamralkazmy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("cloud.torviria.alqaryamralkazmy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("cloud.torviria.alqaryamralkazmy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.alqaryamralkazmy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.alqaryamralkazmy.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("cloud.torviria.alqaryamralkazmy.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.alqaryamralkazmy.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes selected by MERGE_AND_DELETE: a merge load
     * folds another file's map into the current one and removes that file, while a normal load
     * finishes selecting the current file's map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String  filename;
            String  broadcastName = intent.getAction();

            if ("cloud.torviria.alqaryamralkazmy.AudioCacheLoader.broadcast.LOADED".equals(broadcastName)) {

                filename = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.alqaryamralkazmy.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // In this mode second cache is loaded to be merged with currentCache
                        // and then it's file deleted
                        boolean needDelete = false;

                        // we CAN NOT merge same cache with itself
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {

                            // Only a map found in the registry under the loaded name is merged; if
                            // none is found nothing changes and no LOADED is sent.
                            AudioCacheMap cache = findCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    // Worked through: current b.cache, loaded a.cache. A's map
                                    // gets this service's listeners, receives b's entries, becomes
                                    // current and is registered under b.cache; then a.cache's file
                                    // is deleted, marked not found and dropped from the registry,
                                    // so only b.cache remains. How keys present in both are
                                    // resolved is up to addAll.
                                    cache.onDeleteListener = deleteListener;
                                    cache.statusListener = cacheListener;
                                    if (cache != currentCache && currentCache != null)
                                        cache.addAll( currentCache );
                                    currentCache = cache;
                                    registerCache(currentFileName, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs in a task and its result is not
                                // used.
                                File cachef = getFileStreamPath(filename);
                                String cachefname = cachef.getAbsolutePath();
                                if (cachef.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    }).execute(cachefname);
                                }

                                // Marked so loadAndMerge does not start another merge load for the
                                // deleted file.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(filename);

                                needDelete = true;
                            }
                        }

                        if (needDelete) {
                            // Stamped so the merged map counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {

                        // A normal LOADED for a name that is no longer current is ignored. For the
                        // current name, selectCache reuses the registered map, reattaches
                        // listeners and merges in the previous map if it is a different one.
                        if (filename.equals(currentFileName)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Stamped so the freshly selected map counts as unsaved and the next
                            // saveCurrentCache starts a save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadName = "";
                        }
                    }
                }
            } else
            if ("cloud.torviria.alqaryamralkazmy.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastName)) {
                filename = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME");
                // Only the pending load is reported; a cancel for a load that startLoader replaced
                // with another name is dropped.
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            } else
            if ("cloud.torviria.alqaryamralkazmy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastName)) {
                filename = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.alqaryamralkazmy.extra.MERGE_AND_DELETE", false);
                // For a merge load a missing file is only remembered, so loadAndMerge will not ask
                // for it again; nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else
                if (filename != null && filename.equals(pendingLoadName)) {
                    // For a normal load the missing file is reported as a plain error.
                    broadcastError();
                    pendingLoadName = "";
                }
            } else
            if ("cloud.torviria.alqaryamralkazmy.AudioCacheLoader.broadcast.ERROR".equals(broadcastName)) {
                filename = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.alqaryamralkazmy.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are ignored and the file is not marked, so a later
                // loadAndMerge may try it again.
                if ( ! mergeAndDelete ) {
                    if (filename != null && filename.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the pending save. All three outcomes clear
     * pendingSaveName and then start the load held in queuedFileName, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String  filename;
            String  broadcastName = intent.getAction();

            if ("cloud.torviria.alqaryamralkazmy.AudioCacheSaver.broadcast.SAVED".equals(broadcastName)) {

                filename = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {

                    // Changes made while the save ran may be missing from the file, so they
                    // stay unsaved.
                    lastSaveTime = saveStartTime;

                    Intent saved = new Intent();
                    saved.setAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(saved);

                    // Cleared before the queued load starts, so a new save of the same name is no
                    // longer taken for a repeat.
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoader already clears queuedFileName when it starts that name; the
                        // explicit clear also covers a name startLoader skipped because it was
                        // already the pending load.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("cloud.torviria.alqaryamralkazmy.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastName)) {
                filename = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("cloud.torviria.alqaryamralkazmy.AudioCacheSaver.broadcast.ERROR".equals(broadcastName)) {
                filename = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save, so the saver's reply to that save never
     * reaches this instance.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of the current map if it changed; with the saver receiver gone,
        // lastSaveTime is not updated for it.
        saveCurrentCache();

        // The current map can stay reachable through the static registry after the service is
        // gone, so this instance's listeners are removed from it to stop it calling into a
        // destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.onDeleteListener = null;
        }

        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Starts AudioCacheLoader for a normal load with plain startService. A request for the name
     * already pending does nothing; a different name replaces pendingLoadName, so later CANCELLED,
     * FILE_NOT_FOUND or ERROR replies for the older name are ignored.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if ( ! filename.equals(pendingLoadName) ) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME", filename);
                pendingLoadName = filename;
                startService(loader);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }   }   }
    }

    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Each branch calls getAction on the intent, so every start request must carry an action.
     * START and SET_ITEM do nothing beyond starting the service; START_NOT_STICKY means the system
     * does not recreate the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent.getAction().equals("cloud.torviria.alqaryamralkazmy.AudioCache.action.START")) {
            // nothing to do
        }
        else
        if (intent.getAction().equals("cloud.torviria.alqaryamralkazmy.AudioCache.action.SAVE_CACHE")) {

            String      filename;

            filename = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME");
            // A missing FILENAME falls back to currentFileName; if both are empty, the null or
            // empty name reaches startSaver, which then does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // Without ONLY_IF_CHANGED the save always starts; with it, only when a status change
            // is newer than the last confirmed save. An explicit FILENAME saves the current map
            // under that name.
            if (!intent.getBooleanExtra("cloud.torviria.alqaryamralkazmy.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else
        if (intent.getAction().equals("cloud.torviria.alqaryamralkazmy.AudioCache.action.LOAD_CACHE")) {

            String      filename;

            filename = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoader ignores an empty name and a load already
            // pending for it.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            startLoader(filename);
        }
        else if (intent.getAction().equals("cloud.torviria.alqaryamralkazmy.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        else if (intent.getAction().equals("cloud.torviria.alqaryamralkazmy.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false and AUTOPLAY_INTENT to null when absent.
            queueDownload(
                intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI"),
                intent.getBooleanExtra("cloud.torviria.alqaryamralkazmy.extra.OVERWRITE", false),
                intent.getBooleanExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY", false),
                intent.getParcelableExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY_INTENT")
            );
        }

        else if (intent.getAction().equals("cloud.torviria.alqaryamralkazmy.AudioCache.action.DELETE")) {
            deleteCachedFile(
                intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI")
            );
        }

        return Service.START_NOT_STICKY;
    }


    /**
     * This getter and the accessors below delegate to the current map and, once onDestroy has set
     * it to null, return a neutral value instead: -1 here, otherwise false, an empty string, NONE
     * or CacheItem.empty().
     */
    @Override
    public int getCacheProgress(String key) {
        int result = -1;
        if (currentCache != null)
            result = currentCache.getCacheProgress(key);
        return result;
    }

    public void setCacheProgress(String key, int progress) {
        if (currentCache != null)
            currentCache.setCacheProgress(key, progress);
    }

    public void setCacheProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setCacheProgressWithStatus(key, progress, status);
    }

    public void setCacheStatus(String key, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setCacheStatus(key, status);
    }

    /**
     * Plain download: never overwrites and has no autoplay intent.
     */
    public boolean startDownload(String key, boolean autoplay) {
        return queueDownload(key, false, autoplay, null);
    }

    /**
     * Returns true when the key is already being downloaded, when the file is already on disk, or
     * when a download was started; false for no current map, a null or empty key, or no
     * connection. The pending check comes first, so a repeated request neither restarts the
     * download nor raises the foreground count again.
     */
    public boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPendingDownload(key))
            return true;

        if (currentCache != null) {

            if (key != null && key.length() > 0) {

                // With overwrite false, an available key is served from disk only if the stored
                // path still exists; if the file is gone, the code falls through and downloads it
                // again. overwrite true skips this check.
                if (!overwrite && currentCache.isAvailable(key)) {
                    String savedPath = currentCache.getLocalPath(key);
                    if (new File(savedPath).exists()) {
                        currentCache.setCacheStatus(key, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(key, savedPath);
                        return true;
                    }
                }

                if (ConnectivityCheck.isConnectionAvailable()) {

                    // QUEUED is set before the path is created, and the directory is made first so
                    // the downloader can write into it; the result of mkdirs is not checked.
                    currentCache.setCacheStatus(key, CacheItem.CacheStatus.QUEUED);

                    new File(currentCache.getCacheDirectory()).mkdirs();

                    // The path created for the key is stored in the map and read back for TO_PATH,
                    // so the map and the downloader use the same path.
                    String to_path = currentCache.createLocalPath(key);

                    currentCache.setLocalPath(key, to_path);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", key);
                    intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.TO_PATH", currentCache.getLocalPath(key));
                    intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY", autoplay);
                    // Recorded so the downloader's replies can be matched against currentFileName
                    // after a possible switchCache.
                    intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.OVERWRITE", false);

                    ArrayList<String> exclude = new ArrayList<>();
                    exclude.add("text/html");
                    intent.putStringArrayListExtra("cloud.torviria.alqaryamralkazmy.extra.UNACCEPTABLE_MIME_TYPES", exclude);
                    // The foreground notification and count come before the downloader starts, and
                    // tracking comes last; the receivers lower the count when this key ends.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    startForegroundNotification(notification);
                    startService(intent);
                    trackDownload(key);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true once a connection exists and the key is available, whether or not a stored path
     * was found or the delete later succeeds; false otherwise. An existing file is deleted by
     * FileDeleteTask, and the map is updated only in its callback.
     */
    public boolean deleteCachedFile(String uri) {

        boolean result = false;
        if (currentCache != null) {
            if (uri != null && uri.length() > 0) {
                if (ConnectivityCheck.isConnectionAvailable() && currentCache.isAvailable(uri)) {
                    String cachedFilePath = currentCache.getLocalPath(uri);
                    if (cachedFilePath != null && cachedFilePath.length() > 0) {
                        final String cachedFilePathFinal = cachedFilePath;
                        final String file = uri;
                        final AudioCacheMap cache = currentCache;
                        File cachedFile = new File(cachedFilePath);
                        if (cachedFile.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    // This callback runs after the delete task finishes. By then
                                    // currentCache may have been replaced or set to null by
                                    // onDestroy, so the cache the file was deleted from is updated.
                                    if (success) {
                                        cache.setCached(file, false);
                                        cache.setCacheStatus(file, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(file, cachedFilePathFinal);
                                    } else {
                                        broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, cachedFilePathFinal));
                                    }
                                }
                            });
                            deleteTask.execute(cachedFilePath);
                        } else {
                            // file doesn't exist on file system, so consider it
                            // as successfully deleted
                            currentCache.setCached(file, false);
                            // Unlike the asynchronous path, no DELETED broadcast is sent for a
                            // file that was already missing.
                            currentCache.setCacheStatus(file, CacheItem.CacheStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Starts a merge load of another cache file, whose reply the loader receiver handles in its
     * merge branch. Files marked not found and the current file are skipped. Merge loads are not
     * recorded in pendingLoadName, so each call starts the loader again.
     */
    public void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", 0);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME", filename);
                loader.putExtra("cloud.torviria.alqaryamralkazmy.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    /**
     * Worked through: switching from a.cache to b.cache saves a's map under a.cache, then selects
     * b's map without merging. With the current map still unnamed, selectCache is asked to merge,
     * so its entries carry over into b's map. With no current map, b is selected without merging.
     * Switching to the current name does nothing.
     */
    public void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    // The save reads currentCache now, so it has to run before selectCache
                    // replaces it; registering first keeps the old map reachable under its name
                    // for the saver.
                    registerCache(currentFileName, currentCache);
                    saveCache(currentFileName);
                } else {
                    // if currentFileName is empty, we must merge its contents
                    // with newly created cache
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }


    // keys whose download is queued or in progress
    private void trackDownload(String key) {
        // Created on demand because the set is dropped to null whenever it empties.
        if (downloadingNames == null)
            downloadingNames = new ArraySet<>();
        downloadingNames.add(key);
    }

    /**
     * A null key or a null set both count as not pending.
     */
    boolean isPendingDownload(String key) {
        return downloadingNames != null && key != null && downloadingNames.contains(key);
    }


    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The request goes to FileDownloader with the
     * current file name, and the status change arrives later through its CANCELLED broadcast.
     */
    public void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getCacheStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", key);
                intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }


    public CacheItem getCacheItem(String key) {
        if (currentCache != null)
            return currentCache.getCacheItem(key);
        return CacheItem.empty();
    }


    public boolean isCached(String key) {
        if (currentCache != null)
            return currentCache.isCached(key);
        return false;
    }

    public boolean isAvailable(String key) {
        if (currentCache != null)
            return currentCache.isAvailable(key);
        return false;
    }

    public String getLocalPath(String key) {
        if (currentCache != null)
            return currentCache.getLocalPath(key);
        return "";
    }

    public String getLocalName(String key) {
        if (currentCache != null) {
            return currentCache.getLocalName(key);
        }
        return "";
    }

    /**
     * Pinning writes the same flag as setCached, which a finished download sets to true and a
     * delete clears.
     */
    public void setPinned(String key, boolean pinned) {
        if (currentCache != null)
            currentCache.setCached(key, pinned);
    }

    @Override
    public CacheItem.CacheStatus getCacheStatus(String key) {
        if (currentCache != null)
            return currentCache.getCacheStatus(key);
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Empty when there is no current map.
     */
    public String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getCacheDirectory();
        return "";
    }

    /**
     * Resolves a CacheItem path, which is relative to the cache directory, to the file's full path.
     */
    String getFilePath(String path) {
        // Example: with cache directory /data/app/audio and path song.mp3 the result is
        // /data/app/audio/song.mp3.
        return new File(getCacheDirectory(), path).getPath();
    }


    /**
     * Worked example: a save starts at 1000, a status change comes at 1005 and SAVED arrives at
     * 1010. lastSaveTime becomes 1000, and 1005 is greater, so the map still counts as unsaved. A
     * fresh instance has both times at 0 and reports no changes until a status change.
     */
    private boolean hasUnsavedChanges() {
        // Status changes stamp lastChangeTime and completed saves set lastSaveTime to the time
        // they started. Two events in the same millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Builds the shared builder once with channel audio_cache, the id onCreate registers; ongoing
     * and alert-once keep the download notification from being dismissed or alerting again on each
     * progress update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Called when the last download ends, from onDestroy and from saveCacheIfChanged; saves under
     * currentFileName, which startSaver ignores when it is empty.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            // The returned time is discarded. lastSaveTime is updated only when the saver reports
            // SAVED, to the time startSaver started it.
            System.currentTimeMillis();
            saveCache(currentFileName);
        }
    }

}
