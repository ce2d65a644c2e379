/*
 * Drives a full launch of the episode list screen under Robolectric with native graphics. It
 * starts the stub podcast host as a proxy, binds the app's services through ServiceHost, builds
 * the list activity, then alternates draining the services and advancing the main looper until the
 * list reports loaded. It then lays out the window at a fixed 480 by 800, prints the texts of each
 * row, and renders the decor view into a PNG under the build directory.
 */
package cloud.torviria.alqaryamralkazmy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import podcasthost.PodcastHost;

/**
 * The start (README: mvn -q test -Dtest=AppStart): launches the episode list against the stub podcast
 * host, prints the rows shown and writes screens/podcast25438.png under the build directory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        PodcastHost.startAsProxy();
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        // the cache first: AudioService binds it when created
        host.bindAppServices();
        Podcast25438 activity = Robolectric.buildActivity(Podcast25438.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Polls for at most 100 rounds. Each round drains the service host and advances the main
        // looper by 100 ms, so the wait is bounded at about 10 simulated seconds before the
        // assertion below reports a load failure.
        for (int i = 0; i < 100 && !loaded(activity, list); i++) {
            host.runUntilIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("the episode list did not load", loaded(activity, list));

        // The decor view is measured and laid out at exactly 480 by 800 so the rows have positions
        // before they are printed and drawn. The bitmap below uses the same size so the drawing
        // covers it.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The trailing separator of each row is stripped, so a row with texts "A" and "B"
            // prints as "row 1: A | B".
            System.out.println("row " + (i + 1) + ": " + texts(list.getChildAt(i)).replaceAll(" \\| $", ""));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The output directory comes from the build.dir system property and falls back to "target"
        // when it is unset. mkdirs creates the screens folder if it is absent.
        File png = new File(System.getProperty("build.dir", "target"), "screens/podcast25438.png");
        png.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + png);
    }

    /**
     * Loaded requires three things: an adapter, at least one row, and the playlist manager
     * reporting neither loading nor expanding for this activity. An empty list therefore keeps the
     * loop polling until its limit.
     */
    private static boolean loaded(Podcast25438 activity, RecyclerView list) {
        return list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && !Podcast25438_PlaylistManager.isLoadingOrExpanding(activity);
    }

    /** The visible, non-empty texts of a row, joined by " | ". */
    private static String texts(View view) {
        // Views that are not visible contribute nothing, and their whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : text + " | ";
        }
        StringBuilder joined = new StringBuilder();
        // Recurses depth first through view groups. A non-text view that is not a group yields an
        // empty string, because the loop condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            joined.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return joined.toString();
    }
}
