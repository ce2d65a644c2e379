/*
 * Tests the episode screen as it is reached from the list. Before each test the stub host and app
 * services start, the list screen is built, and its first row is tapped. The intent that tap
 * starts is then used to build the episode screen. The tests cover the texts shown, up navigation,
 * the toolbar menu, the play button's long-press menu, parent reachability, and the TimeFormat and
 * BlinkTimer helpers.
 */
package cloud.torviria.alqaryamralkazmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import podcasthost.PodcastHost;

/** The Episode screen, opened by a tap on the list, and the helpers it rests on. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    private ServiceHost host;
    private Podcast25438 list;
    private Podcast25438_Episode episode;

    @Before
    public void tapFirstEpisode() throws Exception {
        PodcastHost.startAsProxy();
        host = new ServiceHost(RuntimeEnvironment.getApplication());
        host.bindAppServices();
        list = Robolectric.buildActivity(Podcast25438.class).setup().get();
        host.runUntilIdle();
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // Under Robolectric the tap only records the started intent. Building an activity from
        // that intent is what opens the screen.
        Intent tap = shadowOf(list).getNextStartedActivity();
        episode = Robolectric.buildActivity(Podcast25438_Episode.class, tap).setup().get();
        host.runUntilIdle();
    }

    @After
    public void shutDown() {
        host.shutdown();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTappedEpisodeAndUpReturnsToTheList() {
        assertEquals("Episode 1: The Village", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
        assertEquals("Jan 1, 2024", text(R.id.date_text));
        assertEquals("How the village began.", text(R.id.description_text));
        assertEquals("0:01", text(R.id.time_total));

        // Up both finishes the episode screen and starts the list screen.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
        assertEquals(Podcast25438.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuShowsTheEpisodeEntries() {
        assertEquals("[Rewind, Stop, Preferences]",
                Podcast25438Test.titles(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu()).toString());
    }

    @Test
    public void controlsMenuStreamsAndThePauseButtonShows() {
        // The long-press menu's first entry is Stream. Choosing it starts playback and swaps the
        // play button for pause.
        episode.findViewById(R.id.play).performLongClick();
        assertEquals("Stream", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.runUntilIdle();
        assertTrue(host.get(AudioService.class).isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void onlyTheEpisodeScreenHasAReachableParent() {
        AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
        assertTrue(helper.isParentReachable(episode, "material"));
        assertFalse(helper.isParentReachable(list, "material"));
    }

    @Test
    public void timesAndSizesAreFormatted() {
        // 5999 ms truncates to 5 s, giving "0:05". 3661 s is 1 h, 1 min and 1 s, giving "1:01:01".
        // 1000 and 2000 bytes format as "1.00 kB" and "2.00 kB". 3 GiB divided by 1024 gives 3 *
        // 1024 * 1024 kilobytes, which fits an int.
        assertEquals("0:05", TimeFormat.formatMillis(5999));
        assertEquals("1:01:01", TimeFormat.formatSeconds(3661));
        assertEquals("Downloading 1.00 kB of 2.00 kB",
                TimeFormat.formatBytesOfTotal(episode, 1000, 2000, episode.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals(3 * 1024 * 1024, TimeFormat.toProgressUnits(3L << 30));
    }

    @Test
    public void blinkTimerTicksEveryHalfSecondUntilStopped() {
        int[] ticks = new int[1];
        // Over 1600 ms the timer ticks three times, at 500, 1000 and 1500 ms. After stop, a
        // further second brings no tick.
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks[0]);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks[0]);
    }
}
