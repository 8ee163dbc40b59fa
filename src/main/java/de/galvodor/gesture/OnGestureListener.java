package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * All necessary calls on recognized gestures.
 */
public interface OnGestureListener {

    /**
     * Called if a gesture was recognized.
     *
     * @param gesture the recognized gesture.
     */
    void onGesture(@Nonnull final Gesture gesture);
}
