/*
 * Relays native search events to an optional SearchCallback on the main thread. Each found sensor
 * is converted to a SearchResult on the way. With a null callback every event is dropped.
 */
package de.galvodor.gesture;

import android.os.Handler;
import android.os.Looper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class SearchCallbackAdapter extends InternalSearchCallback {

    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread the native
     * search reports from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SearchCallback adapted;

    SearchCallbackAdapter(@Nullable SearchCallback adapted) {

        this.adapted = adapted;
    }

    @Override
    public void onSensorFound(@Nonnull InternalSearchResult result) {
        if (adapted != null) {
            mainHandler.post(() -> adapted.onBandFound(SearchResult.from(result)));
        }
    }

    @Override
    public void onSearchStarted() {
        if (adapted != null) {
            mainHandler.post(adapted::onSearchStarted);
        }
    }

    @Override
    public void onSearchStopped() {
        if (adapted != null) {
            mainHandler.post(adapted::onSearchStopped);
        }
    }
}
