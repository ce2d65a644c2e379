package cloud.torviria.alqaryamralkazmy;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast's list of episodes with a cursor (the current track). Built by {@link PlaylistExpander},
 * which also turns podcast feeds into episodes, and saved and loaded by {@link PlaylistLoader}.
 */
class Playlist {

    /**
     * Which track next() moves to: the same track, none past the last, or back to the first.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** The app plays episodes in list order only. */
    enum ShuffleMode { SEQUENTIAL }

    /** The playlist is refreshed from its feed only when the user asks. */
    enum UpdateMode { MANUAL }

    /** Why the cursor moves on: the user asked, or the current track finished playing. */
    enum ChangeReason { MANUAL, COMPLETED }

    /**
     * Compared by isSameAs, and required when loading.
     */
    String id;
    /** The simple class name of the screen that owns the playlist. */
    String name;
    /** kind, folder (assets folder of asset tracks) and order are compared by the list screen; nothing sets them. */
    String kind;
    String folder;
    String order;
    /** Where the entries came from, e.g. "Podcast25438/podcast_playlist_0". */
    String source;
    /** When the entries were read from the feed, epoch milliseconds. */
    long timestamp;
    List<AudioItem> items;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    /** The player's state for this playlist, as last handed over by the screens. */
    AudioService.State state = AudioService.State.Stopped;
    String ownerClassName;
    String ownerName;
    /** Carried from playlist to expander and through save and load; not otherwise used. */
    String[] imams;
    int[] playCountThresholds;
    String[] playModes;
    int[] repeatCounts;

    /**
     * -1 means no current track. The cursor is not saved, so a loaded playlist starts with none.
     */
    private int currentIndex = -1;

    /** Makes the playlist that {@code loader} has just loaded; {@code context} is the manager. */
    Playlist(PlaylistLoader loader, Context context) {
        // Valid only after load has finished uncancelled, since loaded is set only then. context
        // is not used.
        this(loader.loaded);
    }

    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        name = expander.name;
        source = expander.source;
        timestamp = expander.timestamp;
        // The list is copied, so later changes to the expander's list do not reach this playlist;
        // null becomes empty, so size() and next() still work.
        items = expander.items == null ? new ArrayList<AudioItem>() : new ArrayList<>(expander.items);
        shuffleMode = expander.shuffleMode;
        repeatMode = expander.repeatMode;
        ownerClassName = expander.ownerClassName;
        ownerName = expander.ownerName;
        // These arrays are shared with the expander, not copied.
        imams = expander.imams;
        playCountThresholds = expander.playCountThresholds;
        playModes = expander.playModes;
        repeatCounts = expander.repeatCounts;
    }

    /** True when the podcast's track types include a feed that can be expanded into episodes. */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Podcast25438_track_types)) {
            // The resource entries must spell the TrackType names exactly.
            if (AudioItem.TrackType.PODCAST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    /** The same playlist, possibly another version of it: same id. */
    boolean isSameAs(Playlist other) {
        // Two playlists without an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** @return the current track's index, or -1 when there is none. */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // The index is not checked; outside the list, getCurrentItem gives null and no row is
        // current.
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** @return the item, or null when index is outside the list. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrent(int index) {
        // The check index >= 0 keeps -1, "no current track", from matching.
        return index >= 0 && index == currentIndex;
    }

    /** @return the index of the first item at uri, or -1. */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, and a null uri argument finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    String getUri(int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves to the track to play next. A finished track repeats in ONE_TRACK mode; past the last
     * track only ALL_TRACKS goes back to the first. With no current track the first counts as
     * current, as it does for a PLAY.
     *
     * @return false when there is no next track (the cursor stays).
     */
    boolean next(ChangeReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a finished track repeats; a user's next still moves on in ONE_TRACK.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == ChangeReason.COMPLETED && currentIndex >= 0) {
            return true;
        }
        // With 3 items: current -1 or 0 goes to 1, and 1 goes to 2. From 2 it goes to 0 under
        // ALL_TRACKS; otherwise it stays, and next returns false.
        final int from = Math.max(currentIndex, 0);
        if (from < items.size() - 1) {
            currentIndex = from + 1;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves back one track; from the first, ALL_TRACKS goes to the last and the others stay. */
    void previous() {
        // With no current track (-1), ALL_TRACKS also jumps to the last.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Cursor, state and the shuffle and repeat modes are not written, so a loaded playlist gets
     * the expander defaults SEQUENTIAL and OFF.
     */
    private JSONObject toJson() throws JSONException {
        final JSONArray list = new JSONArray();
        for (AudioItem item : items) {
            // put leaves out a key whose value is null; load reads the optional fields back as
            // null, but requires uri and type.
            list.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
                    .put("date", item.date).put("description", item.description).put("uri", item.uri)
                    .put("type", item.type.name()).put("duration", item.duration));
        }
        return new JSONObject().put("id", id).put("name", name).put("source", source).put("timestamp", timestamp)
                .put("ownerClassName", ownerClassName).put("ownerName", ownerName)
                .put("imams", toJson(imams)).put("playCountThresholds", toJson(playCountThresholds))
                .put("playModes", toJson(playModes)).put("repeatCounts", toJson(repeatCounts))
                .put("items", list);
    }

    private static JSONArray toJson(Object array) throws JSONException {
        // Takes a Java array of any element type; a null array leaves the key out, and it loads
        // back as null.
        return array == null ? null : new JSONArray(array);
    }

    private static String[] strings(JSONArray a) {
        if (a == null) {
            return null;
        }
        final String[] values = new String[a.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = a.optString(i, null);
        }
        return values;
    }

    private static int[] ints(JSONArray a) {
        if (a == null) {
            return null;
        }
        final int[] values = new int[a.length()];
        for (int i = 0; i < values.length; i++) {
            // A missing or non-numeric entry becomes 0.
            values[i] = a.optInt(i);
        }
        return values;
    }

    /**
     * Collects a playlist's fields and builds it. {@link #expand} reads the podcast's entries and
     * downloads each feed entry, an RSS 2.0 document, turning its items into episodes.
     */
    static class PlaylistExpander {

        enum ExpanderState { EMPTY, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        String id;
        String name;
        String source;
        UpdateMode updateMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items;
        long timestamp;
        String ownerClassName;
        String ownerName;
        String[] imams;
        int[] playCountThresholds;
        String[] playModes;
        int[] repeatCounts;
        /** Volatile: the manager cancels from the main thread while expand runs on its worker. */
        volatile ExpanderState state = ExpanderState.EMPTY;

        /** Records {@code owner}'s class as the playlist's owner and name. */
        PlaylistExpander(Context owner) {
            // The full class name is the owner class; the simple name serves as both name and
            // ownerName.
            ownerClassName = owner.getClass().getName();
            ownerName = name = owner.getClass().getSimpleName();
        }

        /** For a playlist named after its owner, as {@link #PlaylistExpander(Context)} names it. */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = ownerName = name;
        }

        Playlist build() {
            return new Playlist(this);
        }

        /**
         * Reads the podcast's entries (equal-length arrays; types are TrackType names) into items.
         * PODCAST entries are replaced by the episodes of their feed.
         *
         * @return this; {@link #getPlaylist()} gives the result.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // STARTED, then RUNNING once a feed is fetched. A cancel at any point stays.
            setState(ExpanderState.STARTED);
            final List<AudioItem> expanded = new ArrayList<>();
            try {
                // The other arrays must be at least as long as files. A type that is no TrackType
                // name throws IllegalArgumentException, which is not caught here.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        setState(ExpanderState.RUNNING);
                        // The feed's episodes take the entry's place, in feed order.
                        readFeed(files[i], expanded);
                    } else {
                        final AudioItem.Builder item = new AudioItem.Builder();
                        item.uri = files[i];
                        item.title = titles[i];
                        item.description = descriptions[i];
                        item.type = type;
                        expanded.add(item.build());
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One failing feed fails the whole expansion; items and timestamp keep their
                // previous values.
                Log.w("PlaylistExpander", "Cannot expand the podcast's feed", e);
                setState(ExpanderState.FAILED);
                return this;
            }
            // A cancelled expansion also gets here: items take the partial list, but setState
            // keeps CANCELLED, so getPlaylist gives null.
            items = expanded;
            timestamp = System.currentTimeMillis();
            setState(ExpanderState.DONE);
            return this;
        }

        /** @return the expanded playlist, or null when expanding failed or was cancelled. */
        Playlist getPlaylist() {
            return state == ExpanderState.DONE ? build() : null;
        }

        synchronized void cancel() {
            // Synchronized with setState, so a cancel cannot be overwritten between setState's
            // check and its write.
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Changes the state unless cancelled; a cancel is never overwritten. */
        private synchronized void setState(ExpanderState newState) {
            if (state != ExpanderState.CANCELLED) {
                state = newState;
            }
        }

        /** Downloads the feed at url and adds an episode for each item that has an enclosure. */
        private void readFeed(String url, List<AudioItem> out) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect, and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                // getResponseCode makes the connection; any status other than 200 fails the whole
                // expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    final XmlPullParser parser = Xml.newPullParser();
                    // With namespaces on, itunes:duration is told apart from plain RSS tags, whose
                    // namespace is "".
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // A null encoding lets the parser take it from the XML declaration.
                    parser.setInput(in, null);
                    AudioItem.Builder item = null;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                        final String tag = parser.getName();
                        final boolean rss = "".equals(parser.getNamespace());
                        if (event == XmlPullParser.START_TAG) {
                            if (rss && "item".equals(tag)) {
                                item = new AudioItem.Builder();
                                item.type = AudioItem.TrackType.FILE;
                            } else if (item == null) {
                                continue;
                            } else if (rss && "title".equals(tag)) {
                                // nextText reads up to the matching END_TAG, so the item check
                                // below sees only the item's own end. A repeated tag overwrites
                                // the earlier value.
                                item.title = parser.nextText();
                            } else if (rss && "description".equals(tag)) {
                                item.description = parser.nextText();
                            } else if (rss && "pubDate".equals(tag)) {
                                item.date = parser.nextText();
                            } else if (rss && "enclosure".equals(tag)) {
                                // An item with several enclosures keeps the url of the last one.
                                item.uri = parser.getAttributeValue(null, "url");
                            } else if (ITUNES_NS.equals(parser.getNamespace()) && "duration".equals(tag)) {
                                item.duration = parseDuration(parser.nextText());
                            }
                        } else if (event == XmlPullParser.END_TAG && rss && "item".equals(tag) && item != null) {
                            // Items without an enclosure are dropped.
                            if (item.uri != null) {
                                out.add(item.build());
                            }
                            item = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** itunes:duration as seconds: "90", "1:30" or "0:01:30"; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // "0:01:30" gives 0, then 0*60+1 = 1, then 1*60+30 = 90. An empty or non-numeric
                // part gives 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /** Saves a playlist as JSON in the app's files, or loads one back. */
    static class PlaylistLoader {

        enum LoaderState { STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /** Volatile: the manager sets CANCELLED from the main thread. */
        volatile LoaderState state = LoaderState.STARTED;
        /** The loaded playlist's timestamp, epoch milliseconds. */
        long timestampMillis;
        private Playlist playlist;
        private PlaylistExpander loaded;

        /** A loader for {@link #load}. */
        PlaylistLoader() {
        }

        /** A loader that saves playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE overwrites any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // JSONException is wrapped, so callers handle a single exception type; the state
                // is FAILED before the throw.
                throw new IOException("Cannot save playlist " + filename, e);
            }
            state = LoaderState.DONE;
        }

        /**
         * Reads a saved playlist; then {@link Playlist#Playlist(PlaylistLoader, Context)} makes it.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a saved playlist
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before starting reads nothing, and loaded stays null.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                // After a cancel during the read, loaded stays null and the state stays CANCELLED.
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(text.toString("UTF-8"));
                // id, timestamp and items are required, and so are each item's uri and type; the
                // other fields may be missing.
                final PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.optString("name", null));
                expander.source = json.optString("source", null);
                expander.timestamp = json.getLong("timestamp");
                expander.ownerClassName = json.optString("ownerClassName", null);
                expander.ownerName = json.optString("ownerName", null);
                expander.imams = strings(json.optJSONArray("imams"));
                expander.playCountThresholds = ints(json.optJSONArray("playCountThresholds"));
                expander.playModes = strings(json.optJSONArray("playModes"));
                expander.repeatCounts = ints(json.optJSONArray("repeatCounts"));
                final JSONArray list = json.getJSONArray("items");
                expander.items = new ArrayList<>(list.length());
                for (int i = 0; i < list.length(); i++) {
                    final JSONObject itemJson = list.getJSONObject(i);
                    final AudioItem.Builder item = new AudioItem.Builder();
                    item.title = itemJson.optString("title", null);
                    item.artist = itemJson.optString("artist", null);
                    item.album = itemJson.optString("album", null);
                    item.date = itemJson.optString("date", null);
                    item.description = itemJson.optString("description", null);
                    item.uri = itemJson.getString("uri");
                    // A type name that is not a TrackType throws IllegalArgumentException, which
                    // becomes an IOException below.
                    item.type = AudioItem.TrackType.valueOf(itemJson.getString("type"));
                    item.duration = itemJson.optInt("duration");
                    expander.items.add(item.build());
                }
                loaded = expander;
                timestampMillis = expander.timestamp;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            // A cancel after parsing keeps CANCELLED, although loaded is already set.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }
    }
}
