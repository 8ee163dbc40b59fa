package de.galvodor.gesture.multi;

import de.galvodor.gesture.Handedness;

import javax.annotation.Nonnull;

/**
 * handedness is not annotated nonnull, unlike the other listeners.
 */
public interface OnHandednessChangeListener {
    /**
     * Called when the handedness of the band has changed.
     * @param handedness The new handedness.
     */
    void onHandednessChanged(@Nonnull String address, Handedness handedness);
}
