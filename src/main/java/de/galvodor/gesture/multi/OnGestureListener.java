package de.galvodor.gesture.multi;

import de.galvodor.gesture.Gesture;

import javax.annotation.Nonnull;

/**
 * Receives gestures from any connected band, keyed by address.
 */
public interface OnGestureListener {
    /**
     * Called when the band detected a gesture.
     *
     * @param gesture The gesture information
     */
    void onGesture(@Nonnull String address, @Nonnull Gesture gesture);
}
