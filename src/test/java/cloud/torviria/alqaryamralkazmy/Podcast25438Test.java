/*
 * Drives the episode list activity against the feed host: the rows built from the feed, the
 * toolbar menu, the long-press episode menu and the player buttons. Binders are registered before
 * the activity is set up, so its binds reach the host's services. runUntilIdle after each action
 * lets the started services and the feed load finish before the assertions.
 */
package cloud.torviria.alqaryamralkazmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import podcasthost.PodcastHost;

/** The episode list screen: its list from the stub feed, its menus and its player buttons. */
@RunWith(RobolectricTestRunner.class)
public class Podcast25438Test {
    private ServiceHost host;
    private Podcast25438 activity;
    private RecyclerView list;

    @Before
    public void openList() throws Exception {
        // Each test starts the feed host proxy before the activity loads its list.
        PodcastHost.startAsProxy();
        host = new ServiceHost(RuntimeEnvironment.getApplication());
        // Must come before setup(): the activity binds the cache and player services while it
        // starts.
        host.bindAppServices();
        activity = Robolectric.buildActivity(Podcast25438.class).setup().get();
        list = activity.findViewById(R.id.recycler);
        // Lets the feed load and the services run, so the adapter holds the episodes before any
        // test reads it.
        host.runUntilIdle();
    }

    @After
    public void shutDown() {
        host.shutdown();
    }

    /** The visible titles of a menu. */
    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /**
     * row is a child index of the RecyclerView, which equals the adapter position only while the
     * list is unscrolled and the rows are laid out.
     */
    private String rowText(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheFeedsEpisodes() {
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Episode 1: The Village", rowText(0, R.id.episode_title));
        assertEquals("Jan 1, 2024", rowText(0, R.id.episode_date));
        assertEquals("Episode 3: The River", rowText(2, R.id.episode_title));
    }

    @Test
    public void optionsMenuShowsTheListEntries() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Only the visible entries appear; any hidden ones are left out by titles().
        assertEquals("[Refresh, Stop, Repeat all, Repeat one, Repeat off, Preferences]",
                titles(menu).toString());
        // The Preferences entry starts PodcastPreferences, read from the activity's
        // started-activity queue.
        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOpensTheEpisodeMenuWhoseChoiceThePlayerGets() {
        // Long-pressing the second row opens a dialog whose only choice is Stream.
        list.getChildAt(1).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stream", dialog.getListView().getAdapter().getItem(0).toString());
        assertEquals(1, dialog.getListView().getAdapter().getCount());

        // Picking Stream queues a start for the player; runUntilIdle delivers it, after which the
        // player plays index 1 and row 1 is selected.
        shadowOf(dialog).clickOnItem(0);
        host.runUntilIdle();
        AudioService player = host.get(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(list.getChildAt(1).isSelected());
    }

    @Test
    public void playerButtonsReachOnClick() {
        // The instance bindAppServices created, the same one the activity is bound to.
        AudioService player = host.get(AudioService.class);
        activity.findViewById(R.id.play).performClick();
        host.runUntilIdle();
        assertTrue(player.isPlaying());
        activity.findViewById(R.id.pause).performClick();
        host.runUntilIdle();
        assertTrue(player.isPaused());
        // Each tap moves the repeat mode one step and shows a toast: one track, then all tracks,
        // then off, so three taps end at OFF.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
    }
}
