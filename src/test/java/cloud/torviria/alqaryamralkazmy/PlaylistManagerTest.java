/*
 * Checks the playlist manager service end to end under Robolectric, using the feed host that
 * PodcastHost.startAsProxy starts once for the class and a fresh ServiceHost for each test. Each
 * request builds an explicit intent aimed at Podcast25438_PlaylistManager and starts it.
 * ServiceHost.runUntilIdle delivers it and drains the worker loopers, and readStatus then reports
 * the outcome. An EXPAND that saves writes the playlist file, which a LOAD then reads back. The
 * same file, written directly or left absent, drives the stale, not-found and error statuses. The
 * last test calls the expander directly on bad and missing feeds.
 */
package cloud.torviria.alqaryamralkazmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import podcasthost.PodcastHost;

/** The playlist manager's LOAD, EXPAND and SAVE, requested as Podcast25438 requests them, against the stub feed host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the manager's actions and extras; request() builds action strings such as
     * PREFIX + "Podcast25438.PlaylistManager.action.LOAD".
     */
    private static final String PREFIX = "cloud.torviria.alqaryamralkazmy.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * Every request names this file, so the file EXPAND saves is the same one LOAD and SAVE use.
     */
    private static final String FILE = "Podcast25438_playlist.json";
    /**
     * One day in milliseconds; used as LOAD's maximum age and to date the stale test's playlist.
     */
    private static final long DAY = 86400000L;
    /**
     * Set once in startHost; unreachableFeedIsErrorExpanding writes it back into http.proxyPort
     * after its override.
     */
    private static int port;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;

    @BeforeClass
    public static void startHost() throws IOException {
        port = PodcastHost.startAsProxy();
    }

    @Before
    public void setUp() {
        // A new host per test clears the local broadcast manager and cache registry, mounts
        // external storage and runs AsyncTasks at once, so no test sees services left by another.
        host = new ServiceHost(app);
    }

    @After
    public void tearDown() {
        // Destroys every service the host created and idles the main looper, so the next test's
        // host starts with nothing running.
        host.shutdown();
    }

    /**
     * The component is set because ServiceHost.deliver throws on an intent without one.
     */
    private Intent request(String action) {
        return new Intent(PREFIX + "Podcast25438.PlaylistManager.action." + action, null, app,
                Podcast25438_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * Under Robolectric startService only queues the intent. runUntilIdle delivers it through
     * onStartCommand and waits for the worker to finish, so readStatus sees this request's result
     * rather than an earlier one.
     */
    private PlaylistStatus run(Intent intent) {
        app.startService(intent);
        host.runUntilIdle();
        return Podcast25438_PlaylistManager.readStatus(app);
    }

    /** As Podcast25438.expandPlaylist. */
    private PlaylistStatus expand() {
        // Sets the current playlist the manager expands; the id matches the one the player's
        // playlist uses in the first test.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.source = "Podcast25438/podcast_playlist_0";
        expander.updateMode = Playlist.UpdateMode.MANUAL;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = PREFIX + "Podcast25438_Episode";
        Podcast25438_PlaylistManager.setCurrentPlaylist(expander.build());
        // SAVE_AFTER_EXPANDING makes a successful expand end as SAVED and write FILE, which the
        // first test then loads.
        return run(request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast25438_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast25438_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast25438_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast25438_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** As Podcast25438.loadPlaylist. */
    private PlaylistStatus load() {
        // With a one-day maximum age, a saved playlist whose timestamp is more than a day old
        // loads as STALE.
        return run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
    }

    @Test
    public void expandSavesTheFeedsEpisodesAndLoadGivesThemBackFresh() {
        // the player holds the playlist as it was before the refresh
        AudioService player = host.provideBinder(AudioService.class);
        // The player is bound through provideBinder before the manager runs, so the manager's
        // bindService reaches this instance, which holds the playlist from before the refresh.
        player.setPlaylist(new Playlist.PlaylistExpander(PREFIX + "Podcast25438_Episode", "Podcast25438").build());

        assertEquals(PlaylistStatus.SAVED, expand());
        Playlist expanded = Podcast25438_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The player's playlist also has the three expanded episodes afterwards, not the empty one
        // set above.
        assertEquals(3, player.getPlaylist().size());
        AudioItem first = expanded.getItem(0);
        assertEquals("Episode 1: The Village", first.title);
        assertEquals("How the village began.", first.description);
        assertEquals("http://podcast.example.com/episodes/episode1.wav", first.uri);
        assertEquals(AudioItem.TrackType.FILE, first.type);
        assertEquals(1704096000000L, DateParser.parse(first.date).getTime());
        assertEquals(1, first.duration);
        assertEquals("http://podcast.example.com/episodes/episode3.wav", expanded.getUri(2));

        // Loaded right after saving, well inside the one-day age, so the status is FRESH.
        assertEquals(PlaylistStatus.FRESH, load());
        Playlist loaded = Podcast25438_PlaylistManager.getCurrentPlaylist();
        // LOAD builds a new object from the file; items and owner must still compare equal to the
        // expanded playlist.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.ownerName, loaded.ownerName);
    }

    @Test
    public void loadOfAFileOlderThanADayIsStale() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PREFIX + "Podcast25438_Episode", "Podcast25438");
        expander.items = Collections.emptyList();
        expander.imams = new String[] {"a"};
        // One minute beyond DAY, so LOAD with MAX_AGE_MILLISECS = DAY finds it too old.
        expander.timestamp = System.currentTimeMillis() - DAY - 60000L;
        Podcast25438_PlaylistManager.setCurrentPlaylist(expander.build());
        // SAVE writes the current playlist with only the FILENAME extra.
        assertEquals(PlaylistStatus.SAVED, run(request("SAVE")));
        assertEquals(PlaylistStatus.STALE, load());
    }

    @Test
    public void loadWithoutAFileIsNotFound() {
        // Relies on the app's files directory holding no FILE at the start of the test.
        assertEquals(PlaylistStatus.NOT_FOUND, load());
    }

    @Test
    public void loadOfAnUnreadableFileIsAnError() throws IOException {
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Truncated JSON: the file exists, so LOAD reports ERROR_LOADING instead of NOT_FOUND.
            out.write("{\"id\": ".getBytes("UTF-8"));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, load());
    }

    @Test
    public void unreachableFeedIsErrorExpanding() throws IOException {
        int closedPort;
        // Binding port 0 takes a free port and closing the socket releases it, so a connection
        // through that port is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        try {
            assertEquals(PlaylistStatus.ERROR_EXPANDING, expand());
        } finally {
            // Restored in finally so the broken proxy port does not outlive this test even when
            // the assertion fails.
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
        // A failed expand must not write the playlist file, even though SAVE_AFTER_EXPANDING was
        // set.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void malformedOrMissingFeedGivesNoPlaylist() {
        for (String path : new String[] {"bad.xml", "missing.xml"}) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Podcast25438");
            // The path is the assertion message, so a failure names which feed gave a playlist.
            assertNull(path, expander.expand(new String[] {"http://podcast.example.com/" + path},
                    new String[] {"t"}, new String[] {"d"}, new String[] {"PODCAST"}).getPlaylist());
        }
    }
}
