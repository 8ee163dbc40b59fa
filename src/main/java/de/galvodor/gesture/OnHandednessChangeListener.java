package de.galvodor.gesture;

/**
 * A listener supplying a method to get called when the wearing-arm
 * of the recognizing device was found or changed.
 */
public interface OnHandednessChangeListener {

    /**
     * Called when the wearing-arm of the recognizing device was found or changed.
     * @param handedness the actual wearing-arm of found sensor.
     */
    void onHandednessChanged(final Handedness handedness);
}
