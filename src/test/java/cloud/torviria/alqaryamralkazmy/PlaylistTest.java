/*
 * Checks Playlist's cursor movement under each repeat mode, its lookups outside the list,
 * AudioItem's Parcel round trip and DateParser's handling of bad and offset dates. Each case
 * builds a fresh three-item playlist with playlist(), so no state is shared between tests.
 */
package cloud.torviria.alqaryamralkazmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist's cursor and lookup rules, and the items' parcel form. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds three FILE items with URIs episode0 to episode2, so indexes 0 to 2 are valid, and
     * puts the cursor at current.
     */
    private static Playlist playlist(Playlist.RepeatMode mode, int current) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Podcast25438");
        expander.repeatMode = mode;
        expander.items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "http://podcast.example.com/episodes/episode" + i + ".wav";
            item.type = AudioItem.TrackType.FILE;
            expander.items.add(item.build());
        }
        Playlist playlist = expander.build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void onlyAllTracksWrapsAroundTheEnds() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, 2);
        // With OFF at the last index, next reports false and the cursor stays at 2.
        assertFalse(off.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // previous at index 0 also stays put under OFF.
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS wraps 2 to 0 on next, and previous wraps 0 back to 2.
        assertTrue(all.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsAFinishedTrackButNotAManualNext() {
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, 0);
        // A COMPLETED change under ONE_TRACK replays index 0, while a MANUAL change moves on to 1.
        assertTrue(one.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(Playlist.ChangeReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void lookupsOutsideTheListGiveNothing() {
        // Index -1 means no current item, so getCurrentItem gives null.
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, -1);
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertNull(playlist.getCurrentItem());
        assertEquals(-1, playlist.indexOfUri("http://podcast.example.com/other.wav"));
    }

    @Test
    public void itemSurvivesAParcel() {
        AudioItem item = playlist(Playlist.RepeatMode.OFF, 0).getItem(1);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
        // The copy keeps the FILE type and http URI, which together make it downloadable.
        assertTrue(copy.isDownloadable());
    }

    @Test
    public void unparsableDateIsNull() {
        assertNull(DateParser.parse("next Monday"));
        // 01:00 at +0100 is instant 0, which shows the zone offset is applied when parsing.
        assertEquals(0L, DateParser.parse("1 Jan 1970 01:00:00 +0100").getTime());
    }
}
