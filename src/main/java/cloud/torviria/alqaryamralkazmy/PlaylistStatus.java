package cloud.torviria.alqaryamralkazmy;

/**
 * The state of {@link Podcast25438_PlaylistManager}'s last request; stored by name in its shared
 * preferences and sent with its broadcasts.
 */
enum PlaylistStatus {
    /**
     * Saved by name, so renaming a constant makes older saved values fail to parse. Reordering the
     * constants does not.
     */
    UNKNOWN,
    LOADING,
    /** Loaded a saved playlist young enough to use. */
    FRESH,
    /** The saved playlist is older than the maximum age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
