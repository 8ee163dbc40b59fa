package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * Abstract interface for implementing gesture callback
 */
abstract class InternalGestureHandler {
    /**
     * Called if recognition of a system gesture succeeded
     *
     * @param macaddress Source sensor
     * @param gesture    Gesture ID.
     */
    public abstract void onGesture(@Nonnull String macaddress, @Nonnull InternalGesture gesture);

}
