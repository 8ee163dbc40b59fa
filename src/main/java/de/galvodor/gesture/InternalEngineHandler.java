/*
 * Callback that receives, for each peripheral UUID, its new connection state together with the
 * reason attached to that change.
 */
package de.galvodor.gesture;

import javax.annotation.Nonnull;

abstract class InternalEngineHandler {
    public abstract void onConnectionStateChanged(@Nonnull String peripheralUuid, @Nonnull InternalConnectionState state,
                                                  @Nonnull InternalConnectionReason reason);
}
