/*
 * Forwards activation-state events to a single-device listener, which receives only the converted
 * state and not the device id. The listener is held weakly. While it is reachable, the call is
 * posted to the given Handler and runs later on that handler's thread; once it is collected, the
 * adapter passes itself to the lost-reference callback. Battery, button, handedness and
 * stream-quality events are dropped.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnActivationStateChangeListenerAdapterSingle extends InternalSensorHandler {

    /**
     * Held weakly, so the caller must keep its own strong reference or events stop reaching the
     * listener.
     */
    @Nonnull
    private final WeakReference<OnActivationStateChangeListener> wrapped;

    @Nonnull
    private final Handler handler;

    @Nonnull
    private final WeakReferenceLostCallback<OnActivationStateChangeListenerAdapterSingle> onWeakLinkLost;


    OnActivationStateChangeListenerAdapterSingle(@Nonnull final OnActivationStateChangeListener listener,
                                                 @Nonnull final Handler handler,
                                                 @Nonnull final WeakReferenceLostCallback<OnActivationStateChangeListenerAdapterSingle> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onActivationStateChanged(@Nonnull final String deviceId,
                                         @Nonnull final InternalActivationState state) {
        final OnActivationStateChangeListener listener = this.wrapped.get();
        if (listener != null) {
            // deviceId is discarded here, and ExternalEnums.from runs inside the lambda, so the
            // state is converted on the handler's thread.
            this.handler.post(() -> listener.onActivationStateChanged(ExternalEnums.from(state)));
        } else {
            // Reached when get() returned null, and reached again by each further activation
            // event.
            this.onWeakLinkLost.onWeakReferenceLost(this);
        }
    }

    @Override
    public void onBatteryChanged(@Nonnull final String deviceId, int level, boolean charging, boolean critical) {
        // Not handled.
    }

    @Override
    public void onButtonPressed(@Nonnull final String deviceId, boolean isPressed) {
        // Not handled.
    }

    @Override
    public void onHandednessChanged(@Nonnull final String deviceId, @Nonnull final InternalHandedness handedness) {
        // Not handled.
    }

    @Override
    public void onStreamQualityChanged(@Nonnull final String deviceId, int quality) {
        // Not handled.
    }
}
