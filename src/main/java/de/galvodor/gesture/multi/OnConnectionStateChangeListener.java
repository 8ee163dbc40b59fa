package de.galvodor.gesture.multi;

import de.galvodor.gesture.ConnectionReason;
import de.galvodor.gesture.ConnectionState;

import javax.annotation.Nonnull;

/**
 * Fired for each band separately; address tells which band went on- or offline.
 */
public interface OnConnectionStateChangeListener {
    /**
     * Called when connection with the band goes on- or offline.
     *
     * @param state  The new connection state.
     * @param reason The reason for the connection state change.
     */
    void onConnectionStateChanged(@Nonnull String address, @Nonnull ConnectionState state, @Nonnull ConnectionReason reason);
}
