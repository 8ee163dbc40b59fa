package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * A listener used as callback when an airmouse event was fired by the gesture engine.
 */
public interface OnAirmouseEventListener {

    /**
     * When a click was performed by the user.
     */
    void onClick();

    /**
     * When the user has moved the mouse.
     * @param dx the x direction.
     * @param dy the y direction.
     * @param dz the z direction.
     * @param palmDirection the palm direction.
     */
    void onMove(float dx, float dy, float dz, @Nonnull final AirmousePalmDirection palmDirection);
}
