package de.galvodor.gesture.multi;

import javax.annotation.Nonnull;

/**
 * longPress tells a long press apart from a short one.
 */
public interface OnButtonPressedListener {
    /**
     * Called when the button on the band was pressed.
     */
    void onButtonPressed(@Nonnull String address, boolean longPress);
}
