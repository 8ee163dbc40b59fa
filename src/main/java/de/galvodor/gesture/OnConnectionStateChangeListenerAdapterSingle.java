/*
 * Hands connection-state changes to a single-device listener, passing the converted state and
 * reason but not the device id. The listener is held weakly and is reached through a post on the
 * Handler. Once it is collected, the adapter reports itself through the lost-reference callback.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnConnectionStateChangeListenerAdapterSingle extends InternalEngineHandler {

    /**
     * Weak reference; keep a strong reference elsewhere for as long as connection updates are
     * wanted.
     */
    @Nonnull
    private final WeakReference<OnConnectionStateChangeListener> wrapped;

    @Nonnull
    private final Handler handler;

    @Nonnull
    private final WeakReferenceLostCallback<OnConnectionStateChangeListenerAdapterSingle> onWeakLinkLost;


    OnConnectionStateChangeListenerAdapterSingle(@Nonnull final OnConnectionStateChangeListener listener,
                                                 @Nonnull final Handler handler,
                                                 @Nonnull final WeakReferenceLostCallback<OnConnectionStateChangeListenerAdapterSingle> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onConnectionStateChanged(@Nonnull final String deviceId,
                                         @Nonnull final InternalConnectionState state,
                                         @Nonnull final InternalConnectionReason reason) {
        final OnConnectionStateChangeListener listener = this.wrapped.get();
        if (listener != null) {
            this.handler.post(() -> listener.onConnectionStateChanged(ExternalEnums.from(state), ExternalEnums.from(reason)));
        } else {
            // Once the listener is gone, each later connection event reaches this branch again.
            this.onWeakLinkLost.onWeakReferenceLost(this);
        }
    }
}
