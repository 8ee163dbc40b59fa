package de.galvodor.gesture.multi;

import javax.annotation.Nonnull;

/**
 * address identifies which of several bands reported the quality value.
 */
public interface OnStreamQualityChangeListener {
    /**
     * Called when the stream quality has changed.
     *
     * @param quality The new stream quality.
     */
    void onStreamQualityChanged(@Nonnull String address, int quality);
}
