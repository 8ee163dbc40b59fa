package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * All necessary calls on connection state changes.
 */
@SuppressWarnings("unused")
public interface OnConnectionStateChangeListener {

    /**
     * Called if a new connection state was set.
     *
     * @param state actual connection state.
     * @param reason the reason why the state happened.
     */
    void onConnectionStateChanged(@Nonnull final ConnectionState state, @Nonnull final ConnectionReason reason);

}
