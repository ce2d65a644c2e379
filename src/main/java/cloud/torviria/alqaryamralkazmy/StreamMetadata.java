package cloud.torviria.alqaryamralkazmy;

/**
 * A live stream's status as its SHOUTcast server reports it. A status of 0 means offline.
 */
class StreamMetadata {
    /**
     * All fields are zero, so the empty instance also reads as offline (status 0).
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared instance that stands for "no information"; callers compare it with ==. */
    static StreamMetadata empty() {
        // Metadata parsed with the same values is a separate object, so only this instance
        // compares == to empty().
        return EMPTY;
    }

    /** The current song title, "" when none. */
    String getSongTitle() {
        return songTitle;
    }
}
