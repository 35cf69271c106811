package ca.lanrazo.client;

/**
 * Observer for {@link Library}. Fires on the library's drain thread after each applied
 * {@code library.*} event and after each reseed, so keep it fast.
 */
public interface LibraryListener {

    /**
     * @param type  the event type, such as {@code library.tool.created}, or {@code reseed}
     * @param state the library after the change
     */
    void onLibraryChanged(String type, LibraryState state);
}
