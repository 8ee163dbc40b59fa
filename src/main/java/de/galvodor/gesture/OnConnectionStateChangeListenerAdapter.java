/*
 * Hands connection-state changes from the engine handler to a multi-device listener held weakly.
 * The state and the reason are each converted with ExternalEnums.from inside the posted lambda, so
 * conversion and delivery, along with the device id, both happen on the Handler's thread. If the
 * listener has been collected, the adapter calls the lost-reference callback instead.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnConnectionStateChangeListenerAdapter extends InternalEngineHandler {

    @Nonnull
    private final WeakReference<de.galvodor.gesture.multi.OnConnectionStateChangeListener> wrapped;

    @Nonnull
    private final Handler handler;

    @Nonnull
    private final WeakReferenceLostCallback<OnConnectionStateChangeListenerAdapter> onWeakLinkLost;


    OnConnectionStateChangeListenerAdapter(@Nonnull final de.galvodor.gesture.multi.OnConnectionStateChangeListener listener,
                                           @Nonnull final Handler handler,
                                           @Nonnull final WeakReferenceLostCallback<OnConnectionStateChangeListenerAdapter> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onConnectionStateChanged(@Nonnull final String deviceId,
                                         @Nonnull final InternalConnectionState state,
                                         @Nonnull final InternalConnectionReason reason) {
        final de.galvodor.gesture.multi.OnConnectionStateChangeListener listener = this.wrapped.get();
        if (listener != null) {
            // State and reason travel in one post, so the listener always sees the pair from the
            // same event.
            this.handler.post(() -> listener.onConnectionStateChanged(deviceId, ExternalEnums.from(state), ExternalEnums.from(reason)));
        } else {
            this.onWeakLinkLost.onWeakReferenceLost(this);
        }
    }
}
