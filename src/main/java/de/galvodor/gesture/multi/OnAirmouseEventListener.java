package de.galvodor.gesture.multi;

import de.galvodor.gesture.AirmousePalmDirection;

import javax.annotation.Nonnull;

/**
 * This listener is notified about air mouse events like mouse movement or clicks.
 */
public interface OnAirmouseEventListener {
    /**
     * Called when a mouse click is performed.
     */
    void onClick(@Nonnull String address);

    /**
     * Called when the mouse is moved.
     *
     * @param dir The palm direction.
     */
    void onMove(@Nonnull String address, float x, float y, float z, @Nonnull AirmousePalmDirection dir);
}
