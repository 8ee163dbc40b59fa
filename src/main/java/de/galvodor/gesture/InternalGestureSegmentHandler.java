package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * Internal interface for implementing gesture segment callback
 */
abstract class InternalGestureSegmentHandler {
    /**
     * Called when a segment starts
     *
     * @param macaddress address of device that is segmenting
     * @param type       segment type
     */
    public abstract void onSegmentStart(@Nonnull String macaddress, int type);

    /**
     * Called when a segment stops
     *
     * @param macaddress address of device that is segmenting
     * @param type       segment type
     */
    public abstract void onSegmentStop(@Nonnull String macaddress, int type);
}
