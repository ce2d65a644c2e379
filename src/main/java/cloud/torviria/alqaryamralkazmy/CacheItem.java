package cloud.torviria.alqaryamralkazmy;

import android.content.Context;

/**
 * One episode's record in an {@link AudioCacheMap}: its status, playback position, pin and
 * downloaded file.
 */
class CacheItem {

    /** What is happening to an episode, as the screens show it. */
    enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        /**
         * A string resource id, read with the caller's Context so the text follows its locale.
         */
        private final int label;

        CacheStatus(int label) {
            this.label = label;
        }

        CharSequence getLabel(Context context) {
            return context.getText(label);
        }
    }

    CacheStatus status = CacheStatus.NONE;
    /** Playback position in milliseconds, -1 when none. */
    int progress = -1;
    /** True while the downloaded file is kept, so the episode plays offline. */
    boolean pinned;
    /** The downloaded file, relative to the cache directory; "" when none. */
    String path = "";

    /**
     * A record with NONE status, position -1, not pinned and an empty path.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
