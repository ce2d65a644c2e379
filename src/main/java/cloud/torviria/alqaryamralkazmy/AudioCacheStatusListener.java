package cloud.torviria.alqaryamralkazmy;

/** Told by an {@link AudioCacheMap} when the status of one of its records changes. */
interface AudioCacheStatusListener {
    /**
     * Called inside the map's lock, and only when the status actually changes.
     */
    void onCacheStatusChanged(String key, CacheItem.CacheStatus status);
}
