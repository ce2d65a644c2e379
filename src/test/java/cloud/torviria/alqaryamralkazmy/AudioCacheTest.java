/*
 * Exercises AudioCacheService the way the screens reach it. Before each test the stub podcast host
 * runs as a proxy, a fresh ServiceHost binds the service, and the service is switched to
 * audio_cache.dat. A receiver records the downloader's DOWNLOADING and PROGRESS broadcasts, each
 * tagged with whether the download notification was posted at that moment. Intents go through
 * startService followed by runUntilIdle, so assertions see the state after queued work has
 * finished. Other tests drive AudioCacheMap directly to check merging, persistence across destroy,
 * deletion and eviction.
 */
package cloud.torviria.alqaryamralkazmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import cloud.torviria.alqaryamralkazmy.CacheItem.CacheStatus;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import podcasthost.PodcastHost;

/** The audio cache as the screens reach it: AudioCacheService bound, its intents, its services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action, broadcast and extra names are built by appending to this prefix.
     */
    private static final String PREFIX = "cloud.torviria.alqaryamralkazmy.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String EP1 = "http://podcast.example.com/episodes/episode1.wav";
    private static final String EP2 = "http://podcast.example.com/episodes/episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceHost host;
    private AudioCacheService cache;

    /** Records broadcast names, marked when the download notification is up at that moment. */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the part after the last dot. PREFIX + "FileDownloader.broadcast.PROGRESS"
            // is recorded as "PROGRESS", or as "PROGRESS shown" while the notification is posted.
            events.add(intent.getAction().replaceAll(".*\\.", "") + (downloadNotificationShown() ? " shown" : ""));
        }
    };

    @Before
    public void setUp() throws IOException {
        PodcastHost.startAsProxy();
        bindCache();
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.DOWNLOADING");
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after bindCache has already run until idle, so broadcasts from the initial
        // switch are not recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** What the screens do on binding; the static registry is cleared as in a new process. */
    private void bindCache() {
        host = new ServiceHost(app);
        cache = host.provideBinder(AudioCacheService.class);
        // The switch names the file the cache persists to. Running until idle lets the switch and
        // any load finish before a test reads the cache.
        cache.switchCache(CACHE_FILE);
        host.runUntilIdle();
    }

    private void send(String action, String uri) {
        // Each call is a separate start command carrying the uri in the FROM_URI extra. Because
        // runUntilIdle follows, the download or delete has completed by the time the call returns,
        // not merely been queued.
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri));
        host.runUntilIdle();
    }

    private boolean downloadNotificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    private File cachedFile(String name) {
        return new File(cache.getCacheDirectory(), name);
    }

    @Test
    public void downloadIntentShowsProgressAndEndsDownloaded() {
        send("DOWNLOAD", EP1);

        // Both broadcasts must arrive while the notification is posted. The events list is the
        // failure message, so a miss shows what did arrive.
        assertTrue(events.toString(), events.contains("DOWNLOADING shown") && events.contains("PROGRESS shown"));
        assertEquals(CacheStatus.DOWNLOADED, cache.getCacheStatus(EP1));
        assertTrue(cache.isAvailable(EP1));
        // getFilePath turns the item's stored path into a file. That file is expected to be
        // episode1.wav, named after the uri's last segment, directly inside the cache directory.
        File file = new File(cache.getFilePath(cache.getCacheItem(EP1).path));
        assertEquals(cachedFile("episode1.wav"), file);
        assertEquals(8044, file.length());
        assertFalse(downloadNotificationShown());

        send("DOWNLOAD", EP1); // already in the cache: nothing to download, nothing shown
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void entriesCachedBeforeTheFirstSwitchAreKept() {
        // The binding from setUp is discarded, so this service has not switched yet. An entry set
        // before the first switchCache must survive the switch to audio_cache.dat.
        host.shutdown();
        host = new ServiceHost(app);
        cache = host.provideBinder(AudioCacheService.class);
        cache.setCacheProgressWithStatus(EP2, 1234, CacheStatus.PAUSED);

        cache.switchCache(CACHE_FILE);
        host.runUntilIdle();

        assertEquals(1234, cache.getCacheProgress(EP2));
        assertEquals(CacheStatus.PAUSED, cache.getCacheStatus(EP2));
    }

    @Test
    public void cacheIsSavedAndLoadedBackAfterDestroy() {
        send("DOWNLOAD", EP1);
        // Shutting down must leave the cache file on disk. bindCache on a new host then reads the
        // downloaded entry back from it.
        host.shutdown();
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        bindCache();

        assertEquals(CacheStatus.DOWNLOADED, cache.getCacheStatus(EP1));
        assertTrue(cache.isAvailable(EP1));
    }

    @Test
    public void loadAndMergeMergesTheFileAndDeletesIt() throws IOException {
        // Built with the default size and no eviction listener, then written under a second file
        // name. Merging it into the live cache, which already holds EP1, must keep entries from
        // both sides and delete the merged file.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setCacheProgressWithStatus(EP2, 1234, CacheStatus.PAUSED);
        old.write(app.getFileStreamPath("Podcast25438_cache.dat"));
        send("DOWNLOAD", EP1);

        cache.loadAndMerge("Podcast25438_cache.dat");
        host.runUntilIdle();

        assertEquals(1234, cache.getCacheProgress(EP2));
        assertEquals(CacheStatus.DOWNLOADED, cache.getCacheStatus(EP1));
        assertFalse(app.getFileStreamPath("Podcast25438_cache.dat").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws IOException {
        // a proxy that accepts the connection and never answers keeps the download running
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 made the socket take a free port, which is read back here for the proxy
            // setting.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            cache.startDownload(EP1, false);
            // Cancelled before running until idle, so the cancel is queued while the download is
            // still waiting on the silent proxy.
            cache.cancelDownload(EP1);
            host.runUntilIdle();
        }

        assertEquals(CacheStatus.CANCELLED, cache.getCacheStatus(EP1));
        assertFalse(cachedFile("episode1.wav").exists());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void deleteRemovesTheFileAndSetsReady() {
        send("DOWNLOAD", EP1);

        send("DELETE", EP1);

        // A delete keeps the entry but resets it to READY, rather than removing it.
        assertEquals(CacheStatus.READY, cache.getCacheStatus(EP1));
        assertFalse(cache.isAvailable(EP1));
        assertFalse(cachedFile("episode1.wav").exists());
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedUpdatesItsCache() {
        send("DOWNLOAD", EP1);
        // Taken from the static registry before shutdown, so the same map can still be inspected
        // after the service is gone.
        AudioCacheMap map = AudioCacheService.findCache(CACHE_FILE);
        File file = cachedFile("episode1.wav");
        List<Runnable> deleteTasks = new ArrayList<>();
        // Collecting AsyncTask runnables instead of running them holds the delete back. They are
        // run by hand only after shutdown, and the main looper is then idled so each task's
        // completion step runs.
        ShadowPausedAsyncTask.overrideExecutor(deleteTasks::add);
        send("DELETE", EP1);

        host.shutdown();
        deleteTasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(map.isAvailable(EP1));
        assertEquals(CacheStatus.READY, map.getCacheStatus(EP1));
        assertFalse(file.exists());
    }

    @Test
    public void notFoundAndHtmlAnswersEndInError() {
        String missing = "http://podcast.example.com/missing.wav";
        String page = "http://podcast.example.com/page.html";
        // A not-found answer and an HTML page both end as ERROR. For the page, no file may be left
        // in the cache directory.
        send("DOWNLOAD", missing);
        send("DOWNLOAD", page);

        assertEquals(CacheStatus.ERROR, cache.getCacheStatus(missing));
        assertEquals(CacheStatus.ERROR, cache.getCacheStatus(page));
        assertFalse(cachedFile("page.html").exists());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void downloadForACacheSwitchedAwayFromIsStoredByTheUpdater() throws IOException {
        // The download is started for audio_cache.dat, and the switch to other.dat comes before it
        // runs. The finished download must still be written to the old file, read here with
        // AudioCacheMap.read, while the now active cache does not list EP1.
        cache.startDownload(EP1, false);
        cache.switchCache("other.dat");
        host.runUntilIdle();

        assertTrue(AudioCacheMap.read(app.getFileStreamPath(CACHE_FILE)).isAvailable(EP1));
        assertFalse(cache.isCached(EP1));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void evictionDeletesTheFileAndTellsTheListener() throws IOException {
        List<String> deleted = new ArrayList<>();
        // A capacity of 1 means a second entry evicts the first. The listener records the key and
        // success flag of each deletion.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
        new File(map.getCacheDirectory()).mkdirs();
        // The name created from the uri is made taken by creating the file and setting it as EP1's
        // local path.
        String name = map.createLocalPath(EP1);
        assertTrue(new File(map.getCacheDirectory(), name).createNewFile());
        map.setLocalPath(EP1, name);
        // the name is taken, so another uri with the same file name gets a new one
        assertEquals("episode1-1.wav", map.createLocalPath("http://podcast.example.com/old/episode1.wav"));

        // Adding EP2 exceeds the capacity of one, so EP1 is evicted. Its file is deleted and the
        // listener is told once, with success true.
        map.setCacheStatus(EP2, CacheStatus.QUEUED);

        assertEquals(List.of(EP1 + " true"), deleted);
        assertFalse(new File(map.getCacheDirectory(), name).exists());
        assertFalse(map.isCached(EP1));
    }
}
