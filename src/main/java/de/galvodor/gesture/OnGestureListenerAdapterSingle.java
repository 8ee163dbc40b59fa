/*
 * Relays recognized gestures to a single-device listener, dropping the device id and converting
 * the gesture with ExternalEnums.from inside the posted call. The listener is held weakly; if it
 * has been collected, the adapter reports itself through the lost-reference callback.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnGestureListenerAdapterSingle extends InternalGestureHandler {

    @Nonnull
    private final WeakReference<OnGestureListener> wrapped;

    @Nonnull
    private final WeakReferenceLostCallback<OnGestureListenerAdapterSingle> onWeakLinkLost;

    @Nonnull
    private final Handler handler;

    OnGestureListenerAdapterSingle(@Nonnull final OnGestureListener listener,
                                   @Nonnull final Handler handler,
                                   @Nonnull final WeakReferenceLostCallback<OnGestureListenerAdapterSingle> onWeakLinkLost) {
        wrapped = new WeakReference<>(listener);
        this.onWeakLinkLost = onWeakLinkLost;
        this.handler = handler;
    }


    @Override
    public void onGesture(@Nonnull final String deviceId, @Nonnull final InternalGesture gesture) {
        // Read once so the null test and the posted call use the same listener instance.
        final OnGestureListener listener = this.wrapped.get();
        if (listener != null) {
            this.handler.post(() -> listener.onGesture(ExternalEnums.from(gesture)));
        } else {
            this.onWeakLinkLost.onWeakReferenceLost(this);
        }
    }
}
