/*
 * Covers the preference screen for the default play mode and its effect on the Episode screen's
 * play button. Tests write the mode straight into default SharedPreferences, the same store
 * PodcastPreferences.getDefaultPlayMode reads. Screens are built from the intents the previous
 * screen started, as the system would. NATIVE graphics mode lets the dialog test draw real pixels
 * into a PNG.
 */
package cloud.torviria.alqaryamralkazmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import podcasthost.PodcastHost;

/** The preference screen (stand-in preference library) and the play mode it sets for the Episode screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences, where the screen stores DEFAULT_PLAY_MODE.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceHost host;

    @Before
    public void setUp() {
        PodcastHost.startAsProxy();
        host = new ServiceHost(app);
        // Registers the cache and player binders before any screen in these tests starts.
        host.bindAppServices();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void menuOpensPreferencesShowingStoredMode() {
        // commit() writes synchronously, so the activity built next reads DOWNLOAD.
        prefs.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast25438 list = Robolectric.buildActivity(Podcast25438.class).setup().get();
        host.runUntilIdle();
        shadowOf(list).clickMenuItem(R.id.preferences);
        // Built from the intent the Preferences menu entry started, as the system would launch it.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Preferences", bar.getTitle().toString());
        // The action bar shows the Up arrow, and pressing home below finishes the screen.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The stored value DOWNLOAD is shown by its label "Download" in the summary.
        assertEquals("Download", text(row(screen), android.R.id.text2));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void choosingDownloadStoresItAndChangesSummary() throws Exception {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        View row = row(screen);
        assertEquals("Default play mode", text(row, android.R.id.text1));
        assertEquals("Stream", text(row, android.R.id.text2));
        // Nothing was stored before, yet opening the screen stores the STREAM default.
        assertEquals("STREAM", prefs.getString("DEFAULT_PLAY_MODE", null)); // the default is stored

        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Captures the open dialog over the screen for visual checking; it asserts nothing.
        screenshot(screen.getWindow().getDecorView(), dialog.getWindow().getDecorView());
        ListView choices = dialog.getListView();
        // Clicks the second choice (position 1, id 1), which is Download.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        // Lets the work the click posted to the main looper run, such as storing the value and
        // dismissing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
        assertEquals("Download", text(row, android.R.id.text2));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void playOnEpisodeScreenDownloadsInDownloadMode() {
        prefs.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast25438 list = Robolectric.buildActivity(Podcast25438.class).setup().get();
        host.runUntilIdle();
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Podcast25438_Episode episode = Robolectric.buildActivity(Podcast25438_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        host.runUntilIdle();

        episode.findViewById(R.id.play).performClick();
        // Read straight from the started-service queue and not through runUntilIdle, which would
        // drain the queue by delivering the intents.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals("http://podcast.example.com/episodes/episode1.wav",
                started.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI"));
        // The queue is empty after the downloader, so in download mode play starts nothing else.
        assertNull(shadowOf(app).getNextStartedService()); // no stream was started
    }

    /**
     * The preference fragment's first row is the default play mode row.
     */
    private static View row(PodcastPreferences screen) {
        return ((ViewGroup) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content).getView()).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Draws the screen with its dialog on top into screens/preferences.png under the build directory. */
    private static void screenshot(View screen, View dialog) throws Exception {
        // A 480 by 800 canvas; the screen is measured to exactly that size and drawn first.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        screen.draw(canvas);
        // Dims the drawn screen before the dialog is drawn over it.
        canvas.drawColor(0x99000000);
        // The dialog gets a fixed 420 width and at most 800 height, and its own measured height
        // sets its layout.
        dialog.measure(View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        dialog.layout(0, 0, 420, dialog.getMeasuredHeight());
        // Centres the dialog: x is (480 - 420) / 2 = 30; for a dialog 300 high, y is (800 - 300) /
        // 2 = 250.
        canvas.translate(30, (800 - dialog.getMeasuredHeight()) / 2f);
        dialog.draw(canvas);
        // Falls back to "target" when the build.dir property is unset.
        File png = new File(System.getProperty("build.dir", "target"), "screens/preferences.png");
        // Creates the screens directory, since FileOutputStream does not create missing parent
        // directories.
        png.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
