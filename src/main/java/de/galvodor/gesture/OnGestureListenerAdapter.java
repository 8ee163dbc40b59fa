/*
 * Relays recognized gestures, with their device id, to a multi-device listener held by a weak
 * reference. Each call is posted onto the Handler after the gesture is converted with
 * ExternalEnums.from. If the listener has been collected, the adapter reports itself to the
 * lost-reference callback.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnGestureListenerAdapter extends InternalGestureHandler {

    @Nonnull
    private final WeakReference<de.galvodor.gesture.multi.OnGestureListener> wrapped;

    @Nonnull
    private final Handler handler;

    @Nonnull
    private final WeakReferenceLostCallback<OnGestureListenerAdapter> onWeakLinkLost;

    OnGestureListenerAdapter(@Nonnull final de.galvodor.gesture.multi.OnGestureListener listener,
                             @Nonnull final Handler handler,
                             @Nonnull final WeakReferenceLostCallback<OnGestureListenerAdapter> onWeakLinkLost) {
        // The assignment order has no effect; all three fields are final and are set before the
        // constructor returns.
        wrapped = new WeakReference<>(listener);
        this.onWeakLinkLost = onWeakLinkLost;
        this.handler = handler;
    }


    @Override
    public void onGesture(@Nonnull final String deviceId, @Nonnull final InternalGesture gesture) {
        final de.galvodor.gesture.multi.OnGestureListener listener = this.wrapped.get();
        if (listener != null) {
            this.handler.post(() -> listener.onGesture(deviceId, ExternalEnums.from(gesture)));
        } else {
            this.onWeakLinkLost.onWeakReferenceLost(this);
        }
    }
}
