/*
 * Relays air-mouse moves and clicks to a single-device listener and drops the device id. The
 * listener is held weakly. While it is present, each event is posted onto the Handler so the
 * listener runs on that handler's thread; once it is collected, the adapter reports itself through
 * the lost-reference callback.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnAirmouseEventListenerAdapterSingle extends InternalAirmouseHandler {

    @Nonnull
    private final WeakReference<OnAirmouseEventListener> wrapped;

    @Nonnull
    private final Handler handler;


    @Nonnull
    private final WeakReferenceLostCallback<OnAirmouseEventListenerAdapterSingle> onWeakLinkLost;


    OnAirmouseEventListenerAdapterSingle(@Nonnull final OnAirmouseEventListener listener,
                                         @Nonnull final Handler handler,
                                         @Nonnull final WeakReferenceLostCallback<OnAirmouseEventListenerAdapterSingle> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onMove(@Nonnull final String deviceId,
                       float dx, float dy, float dz,
                       @Nonnull final InternalAirmousePalmDirection palmDirection) {
        final OnAirmouseEventListener listener = this.wrapped.get();
        if (listener != null) {
            // The palm direction is converted inside the lambda, so ExternalEnums.from runs on the
            // handler's thread when the post executes; the deltas are passed as received.
            this.handler.post(() -> listener.onMove(dx, dy, dz, ExternalEnums.from(palmDirection)));
        } else {
            this.onWeakLinkLost.onWeakReferenceLost(this);
        }
    }

    @Override
    public void onClick(@Nonnull final String deviceId) {
        final OnAirmouseEventListener listener = this.wrapped.get();
        if (listener != null) {
            // The method reference binds to the listener fetched above, so the queued run calls
            // that same instance; deviceId is not used.
            this.handler.post(listener::onClick);
        } else {
            this.onWeakLinkLost.onWeakReferenceLost(this);
        }
    }
}
