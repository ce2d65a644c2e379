package cloud.torviria.alqaryamralkazmy;

/**
 * Receives the tags of a track on the main thread; a tag the file lacks is null.
 */
interface TagTaskListener {
    /**
     * year is passed as the tag's text, not a number, so a missing year arrives as null.
     */
    void onTagsLoaded(String title, String album, String artist, String year);
}
