/*
 * Tests AudioService as the screens bind and start it, against a playlist expanded from the stub
 * host's feed. setUp binds the app's services, takes the AudioService instance, builds the
 * playlist with the Podcast25438 expander, and keeps every state, position, track and error
 * broadcast in arrival order. Helpers send start intents and then run the host until idle. They
 * also advance the main looper by simulated seconds, so playback under ShadowMediaPlayer moves on.
 * The tests check the broadcasts, the service and playlist state, both screens' controls and
 * status texts, repeat modes, cached playback, stream errors and replaying a saved playlist.
 */
package cloud.torviria.alqaryamralkazmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import podcasthost.PodcastHost;

/** The player, bound and started as the screens do, on the episodes of the stub host's feed. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private ServiceHost host;
    private AudioService service;
    private Playlist playlist;

    @BeforeClass
    public static void startHost() throws IOException {
        // The stub host is started once for the whole class, while each test still gets a fresh
        // ServiceHost.
        PodcastHost.startAsProxy();
    }

    @Before
    public void setUp() {
        host = new ServiceHost(app);
        host.bindAppServices();
        // get returns the service already bound by bindAppServices. Running until idle lets its
        // creation work finish before the playlist is built.
        service = host.get(AudioService.class);
        host.runUntilIdle();
        // Expanding one feed uri with its title, description and type yields the feed's episodes.
        // The tests use indices 0 to 2 of this playlist.
        playlist = new Playlist.PlaylistExpander(Podcast25438_Episode.class.getName(), "Podcast25438")
                .expand(new String[] {"http://podcast.example.com/feed.xml"}, new String[] {"Al Qarya Podcast"},
                        new String[] {"Episodes of the podcast"}, new String[] {"PODCAST"})
                .getPlaylist();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every matching intent is kept in order, so extras and last reflect the sequence in which
        // the service sent them.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** As Podcast25438.playTrack: hand over the playlist, then start PLAY with the track index. */
    private void play(int index) {
        service.setPlaylist(playlist);
        // The playlist, player type and changed flag are set before PLAY, as the list screen does,
        // so the started service takes up this playlist and the index in the extra.
        service.playerType = 2;
        service.setPlaylistChanged(true);
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        host.runUntilIdle();
    }

    private void send(String action) {
        app.startService(new Intent(action, null, app, AudioService.class));
        host.runUntilIdle();
    }

    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Gathers the given extra from every received intent with that action, as strings. An absent
     * extra shows as "null" through String.valueOf.
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    /**
     * Scans all received intents and keeps the latest match, or null when none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    private String last(String action, String extra) {
        return String.valueOf(last(action).getExtras().get(extra));
    }

    @Test
    public void playStreamsTheEpisodeThroughPreparingToPlaying() throws Exception {
        play(1);

        // A single play produces exactly two state broadcasts: Preparing, then Playing.
        assertEquals(List.of("Preparing", "Playing"), extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        assertEquals("1", last(AudioService.BROADCAST_TRACK_CHANGED, AudioService.EXTRA_TRACK_INDEX));
        AudioItem item = playlist.getItem(1);
        assertEquals("http://podcast.example.com/episodes/episode2.wav", item.uri);
        assertTrue(item.isSameAs(last(AudioService.BROADCAST_STATE_CHANGED)
                .getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)));
        assertEquals(AudioService.State.Playing, playlist.state);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertFalse(service.isPlayingCached());
        assertEquals(60000, service.getDuration());
        assertEquals(item.title, service.getNowPlayingText());

        idleFor(3);
        assertEquals(item.uri, last(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_FILE));
        // After 3 simulated seconds the last broadcast position must be at least 2000 ms, which
        // allows it to lag. It must not be ahead of the player's current position.
        int position = Integer.parseInt(last(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION));
        assertTrue(position >= 2000 && position <= service.getPosition());

        // foreground with a notification that opens the list screen
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Podcast25438.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void theEpisodeScreensPlayButtonStreamsAndItsSeekBarFollowsThePosition() {
        // The episode screen takes its playlist from the manager's current playlist, so that is
        // set before the activity is built with TRACK_INDEX 1.
        Podcast25438_PlaylistManager.setCurrentPlaylist(playlist);
        Podcast25438_Episode episode = Robolectric.buildActivity(Podcast25438_Episode.class,
                new Intent(app, Podcast25438_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();
        host.runUntilIdle();
        episode.findViewById(R.id.play).performClick();
        host.runUntilIdle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);

        // After 4 simulated seconds the bar's maximum equals the 60000 ms duration, and its
        // progress equals the last broadcast position. This shows the bar is driven by those
        // broadcasts.
        idleFor(4);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() >= 3000);
        assertEquals(last(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION),
                String.valueOf(bar.getProgress()));
    }

    @Test
    public void pauseStopNextAndPrevDoWhatTheySay() {
        play(0);
        idleFor(2);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // The position captured at pause must not move during two more simulated seconds, and
        // pausing ends the foreground state.
        int paused = service.getPosition();
        idleFor(2);
        assertEquals(paused, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // PLAY on the paused track goes on from where it was
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        host.runUntilIdle();
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= paused);

        // NEXT from index 0 moves to 1 and keeps playing. PREV returns to 0, and the playlist's
        // current index follows the service.
        send(service.getNextAction());
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        send(service.getPrevAction());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // After STOP the player is unprepared, the position reads -1 and the now-playing text
        // falls back to the no_track string.
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals("Stopped", last(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
    }

    @Test
    public void nextAndPrevBeforeAnyPlayOnlyMoveTheCursorThatPlayThenPlays() {
        // On a fresh list screen, PREV then NEXT leave the player stopped and broadcast Stopped
        // once each, and they move the selection to the second row. PLAY then starts that row, at
        // index 1.
        Podcast25438 list = Robolectric.buildActivity(Podcast25438.class).setup().get();
        host.runUntilIdle();
        list.findViewById(R.id.prev).performClick();
        host.runUntilIdle();
        list.findViewById(R.id.next).performClick();
        host.runUntilIdle();
        assertTrue(service.isStopped());
        assertEquals(List.of("Stopped", "Stopped"), extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        assertTrue(((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).isSelected());

        list.findViewById(R.id.play).performClick();
        host.runUntilIdle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
    }

    @Test
    public void thePlayersStateIsTheEpisodesCacheStatusOnBothScreens() {
        Podcast25438 list = Robolectric.buildActivity(Podcast25438.class).setup().get();
        host.runUntilIdle();
        RecyclerView rows = list.findViewById(R.id.recycler);
        list.findViewById(R.id.play).performClick();
        host.runUntilIdle();
        // While the first episode streams, its row status reads Streaming and its long-press menu
        // must not offer Stream.
        assertEquals("Streaming", ((TextView) rows.getChildAt(0).findViewById(R.id.episode_status)).getText().toString());
        rows.getChildAt(0).performLongClick();
        ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            assertNotEquals("Stream", menu.getItem(i).toString());
        }
        list.findViewById(R.id.pause).performClick();
        host.runUntilIdle();
        assertEquals("Paused", ((TextView) rows.getChildAt(0).findViewById(R.id.episode_status)).getText().toString());

        // Tapping the row starts the episode screen. It is built from that started intent, so both
        // screens act on the same service.
        rows.getChildAt(0).performClick();
        Podcast25438_Episode episode = Robolectric.buildActivity(Podcast25438_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        host.runUntilIdle();
        TextView status = episode.findViewById(R.id.status_text);
        episode.findViewById(R.id.play).performClick();
        host.runUntilIdle();
        assertEquals("Streaming", status.getText().toString());
        episode.findViewById(R.id.pause).performClick();
        host.runUntilIdle();
        assertEquals("Paused", status.getText().toString());
        episode.findViewById(R.id.play).performClick();
        host.runUntilIdle();
        assertEquals("Streaming", status.getText().toString());
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.runUntilIdle();
        // After Stop from the menu the status text is empty.
        assertEquals("", status.getText().toString());
    }

    @Test
    public void theEndOfATrackObeysTheRepeatMode() {
        // The track lasts 60000 ms, so 61 simulated seconds reach its end. With ONE_TRACK, index 2
        // starts again. With ALL_TRACKS, the next end wraps from the last index, 2, to 0.
        play(2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idleFor(61);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idleFor(61);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        // past the last track with repeat off, NEXT stops
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, NEXT on the last track stops the service instead of wrapping.
        play(2);
        send(service.getNextAction());
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsLocalFile() throws IOException {
        String uri = playlist.getItem(0).uri;
        // A map that holds the episode file, marked cached, is registered under audio_cache.dat
        // before the switch to that name. In finally, the registration is cleared with null and
        // the file is removed, so later tests start without them.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        File file = new File(map.getCacheDirectory(), "episode1.wav");
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file is already there, which is accepted too.
        assertTrue(file.createNewFile() || file.exists());
        map.setLocalPath(uri, "episode1.wav");
        map.setCached(uri, true);
        AudioCacheService.registerCache("audio_cache.dat", map);
        try {
            host.get(AudioCacheService.class).switchCache("audio_cache.dat");
            play(0);
            assertTrue(service.isPlaying());
            assertTrue(service.isPlayingCached());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
            file.delete();
        }
    }

    @Test
    public void aStreamErrorGivesError() {
        // The media info has a 60000 ms duration and no preparation delay. The error scheduled at
        // 500 ms falls inside the one simulated second below, so the service stops and broadcasts
        // error_playing formatted with the episode title.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(1).uri), broken);

        play(1);
        idleFor(1);

        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.error_playing, playlist.getItem(1).title),
                last(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void aPlayForAPlaylistNotHeldLoadsItAndThenPlays() throws Exception {
        // The playlist is saved to Podcast25438_playlist.json but never handed to the service.
        // When the PendingIntent fires, the service must end up with an equal but distinct
        // playlist object and be playing index 2.
        new Playlist.PlaylistLoader(playlist).save(app, "Podcast25438_playlist.json");

        // the download-and-play PendingIntent that the screens hand to the cache
        Podcast25438.createPlayPendingIntent(app, playlist, 2, "Episode 3", RequestCodes.next()).send();
        host.runUntilIdle();

        assertTrue(playlist.isSameAs(service.getPlaylist()));
        assertNotSame(playlist, service.getPlaylist());
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }
}
