package de.galvodor.gesture.multi;

import javax.annotation.Nonnull;

/**
 * isPressed tells a press of the button apart from its release.
 */
public interface OnButtonPressedListener {
    /**
     * Called when the button on the band was pressed or released.
     */
    void onButtonPressed(@Nonnull String address, boolean isPressed);
}
