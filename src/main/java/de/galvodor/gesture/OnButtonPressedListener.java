package de.galvodor.gesture;

/**
 * Interface to get notified when a button was pressed or unpressed.
 */
public interface OnButtonPressedListener {

    /**
     * Called when a button was pressed or unpressed.
     *
     * @param isPressed true if button was pressed, false otherwise.
     */
    void onButtonPressed(final boolean isPressed);
}
