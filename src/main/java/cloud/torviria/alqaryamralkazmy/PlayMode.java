package cloud.torviria.alqaryamralkazmy;

/**
 * How an episode is played by default: streamed, or downloaded into the cache first. The names are
 * the values of the DEFAULT_PLAY_MODE preference.
 */
enum PlayMode {
    /**
     * Saved in preferences by name, so renaming a constant stops it matching values already saved.
     */
    STREAM,
    DOWNLOAD
}
