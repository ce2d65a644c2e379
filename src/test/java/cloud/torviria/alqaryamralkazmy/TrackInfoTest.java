/*
 * Tests the track-info dialogs and SetRingtoneService with the episode list activity open against
 * the feed host. showTrackInfo opens dialog 3, whose background lookup leads to dialog 2, and
 * polls until the activity flags it as showing. setAsRingtone starts the service with the extras
 * the activity would send and collects its local broadcast reply. The ringtone tests register
 * MediaStoreStandIn as the media provider, so inserted rows and their returned URIs can be
 * checked.
 */
package cloud.torviria.alqaryamralkazmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import podcasthost.PodcastHost;

/** The track-info dialog (dialog 3 fetches, dialog 2 shows) and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Also used as the data-source key for the metadata the retriever returns and as the download
     * URI.
     */
    private static final String EPISODE1 = "http://podcast.example.com/episodes/episode1.wav";
    /**
     * Prefix of the service's extra keys and of its reply actions RINGTONE_SET and ERROR.
     */
    private static final String RINGTONE = "cloud.torviria.alqaryamralkazmy.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Podcast25438 activity;

    @Before
    public void startApp() throws Exception {
        PodcastHost.startAsProxy();
        host = new ServiceHost(app);
        // The cache service binder is needed both by the activity and by the download test, which
        // takes the service from the host.
        host.bindAppServices();
        activity = Robolectric.buildActivity(Podcast25438.class).setup().get();
        // Lets the list load before any dialog or service is used.
        host.runUntilIdle();
    }

    @After
    public void shutDown() {
        host.shutdown();
    }

    @Test
    public void fileEpisodeShowsItsTags() throws Exception {
        // Robolectric's retriever returns these values for this data source, so the dialog's
        // fields show exactly these tags.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Village");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Al Qarya");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog dialog = showTrackInfo(item(EPISODE1, AudioItem.TrackType.FILE));

        assertEquals("Village", text(dialog, R.id.title_text));
        assertEquals("Season 1", text(dialog, R.id.album_text));
        assertEquals("Al Qarya", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsShoutcastStatus() throws Exception {
        Dialog dialog = showTrackInfo(item("http://podcast.example.com:8000/live", AudioItem.TrackType.LIVE_STREAM));

        // The item's own title, "Radio", then a blank line, then the song title the live stream
        // reports.
        assertEquals("Radio\n\nLive Song Title", text(dialog, R.id.title_text));
        assertEquals("Stream is online\n12 listeners (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void downloadedEpisodeBecomesTheRingtone() throws Exception {
        MediaStoreStandIn mediaStore = new MediaStoreStandIn();
        // Inserts into MediaStore land in mediaStore.rows, which the assertions below read.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        AudioCacheService cache = host.get(AudioCacheService.class);
        // The download runs off the main thread; the loop below waits up to 100 rounds of 20 ms,
        // plus host runs, for the file to become available.
        cache.startDownload(EPISODE1, false);
        for (int i = 0; i < 100 && !cache.isAvailable(EPISODE1); i++) {
            host.runUntilIdle();
            Thread.sleep(20);
        }

        // The episode was downloaded beforehand, so the service copies it into the public
        // Ringtones directory under the URI's file name.
        assertEquals("RINGTONE_SET", setAsRingtone(item(EPISODE1, AudioItem.TrackType.FILE)));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "episode1.wav");
        assertEquals(8044, copy.length());
        assertEquals(copy.getAbsolutePath(), mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The first insert returns id 1 (rows.size() after adding), and that URI becomes the
        // default ringtone.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void episodeNotDownloadedIsReadFromItsUri() throws Exception {
        MediaStoreStandIn mediaStore = new MediaStoreStandIn();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // A URI the host cannot serve gives ERROR and leaves the default ringtone unset.
        assertEquals("ERROR", setAsRingtone(item("http://podcast.example.com/episodes/missing.wav",
                AudioItem.TrackType.FILE)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Not downloaded, so the service reads the episode from its URI, yet it still ends as
        // RINGTONE_SET.
        assertEquals("RINGTONE_SET", setAsRingtone(item("http://podcast.example.com/episodes/episode2.wav",
                AudioItem.TrackType.FILE)));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "episode2.wav");
        assertEquals(8044, copy.length());
        // The copy is row 0, which also shows the failed call above inserted no row.
        assertEquals(copy.getAbsolutePath(), mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Every item gets the title "Radio", which the live-stream dialog shows first.
     */
    private static AudioItem item(String uri, AudioItem.TrackType type) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.title = "Radio";
        b.type = type;
        return b.build();
    }

    /** Podcast25438.onContextItemSelected, group 6: dialog 3 runs the lookup, then dialog 2 shows. */
    private Dialog showTrackInfo(AudioItem item) throws InterruptedException {
        // Dialog 3 takes the item to look up from this field, so it must be set before showDialog.
        activity.gettingTrackInfoItem = item;
        activity.showDialog(3);
        for (int i = 0; i < 200 && !activity.showingTrackInfo; i++) {
            Thread.sleep(20); // the task works on a background thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the service with the extras Podcast25438.setAsRingtone puts; returns its answer. */
    private String setAsRingtone(AudioItem item) {
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        // A filter matches only if it holds every category of the broadcast intent, so DEFAULT
        // lets replies that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the prefix is kept, so callers compare against
                // "RINGTONE_SET" or "ERROR".
                answers.add(intent.getAction().substring(RINGTONE.length()));
            }
        }, filter);
        Intent intent = new Intent(activity, SetRingtoneService.class);
        intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
        // A null folder is passed explicitly, as the activity does when it has no audio folder.
        intent.putExtra(RINGTONE + "AUDIO_FOLDER", (String) null);
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        activity.startService(intent);
        // Delivers the queued start and waits for the service's worker, so its reply is broadcast
        // before the count is checked.
        host.runUntilIdle();
        // Exactly one reply per request: neither none nor both actions.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Stands in for the device's media provider: keeps inserted rows and calls them audio. */
    static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
