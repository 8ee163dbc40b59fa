/*
 * Relays air-mouse moves and clicks to a multi-device listener held through a weak reference. Both
 * callbacks follow the same steps: fetch the listener once, and if it is present, post a call
 * carrying the device id onto the Handler, converting the palm direction for moves. If it has been
 * collected, the adapter hands itself to the lost-reference callback.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnAirmouseEventListenerAdapter extends InternalAirmouseHandler {

    @Nonnull
    private final WeakReference<de.galvodor.gesture.multi.OnAirmouseEventListener> wrapped;

    @Nonnull
    private final Handler handler;


    @Nonnull
    private final WeakReferenceLostCallback<OnAirmouseEventListenerAdapter> onWeakLinkLost;


    OnAirmouseEventListenerAdapter(@Nonnull final de.galvodor.gesture.multi.OnAirmouseEventListener listener,
                                   @Nonnull final Handler handler,
                                   @Nonnull final WeakReferenceLostCallback<OnAirmouseEventListenerAdapter> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onMove(@Nonnull final String deviceId,
                       float dx, float dy, float dz,
                       @Nonnull final InternalAirmousePalmDirection palmDirection) {
        final de.galvodor.gesture.multi.OnAirmouseEventListener listener = this.wrapped.get();
        if (listener != null) {
            // dx, dy and dz are passed unchanged; being effectively final, they are captured by
            // value, so the lambda delivers this event's deltas and not later ones.
            this.handler.post(() -> listener.onMove(deviceId, dx, dy, dz, ExternalEnums.from(palmDirection)));
        } else {
            this.onWeakLinkLost.onWeakReferenceLost(this);
        }
    }

    @Override
    public void onClick(@Nonnull final String deviceId) {
        final de.galvodor.gesture.multi.OnAirmouseEventListener listener = this.wrapped.get();
        if (listener != null) {
            this.handler.post(() -> listener.onClick(deviceId));
        } else {
            // Click and move share one lost-reference path, so either event type can be the one
            // that reports the collected listener.
            this.onWeakLinkLost.onWeakReferenceLost(this);
        }
    }
}
