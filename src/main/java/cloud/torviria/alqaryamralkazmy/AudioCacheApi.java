package cloud.torviria.alqaryamralkazmy;

/** What the episode list reads from the audio cache. */
interface AudioCacheApi {
    /** The saved playback position of an episode in milliseconds, negative when none. */
    int getCacheProgress(String key);

    /**
     * The cache status of the episode whose uri is key.
     */
    CacheItem.CacheStatus getCacheStatus(String key);
}
