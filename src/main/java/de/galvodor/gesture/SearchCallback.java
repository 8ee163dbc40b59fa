package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * SearchCallback receives SearchResult objects while searching for available bands.
 */
public interface SearchCallback {
    /**
     * Called for every band found during an ongoing search.
     *
     * @param result The information about the found band.
     */
    void onBandFound(@Nonnull SearchResult result);

    /**
     * Called when a search has started.
     */
    void onSearchStarted();

    /**
     * Called when the active search has stopped.
     */
    void onSearchStopped();
}
