/*
 * Forwards button press and release events to a single-device listener and drops the device id.
 * The listener is referenced weakly. Each event fetches it and posts the call to the Handler if it
 * still exists; otherwise the adapter reports itself through the lost-reference callback.
 * Activation, battery, handedness and stream-quality callbacks are left empty.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnButtonPressedListenerAdapterSingle extends InternalSensorHandler {

    /**
     * Weak, so the listener's lifetime is decided by whoever registered it, not by this adapter.
     */
    @Nonnull
    private final WeakReference<OnButtonPressedListener> wrapped;

    @Nonnull
    private final Handler handler;

    @Nonnull
    private final WeakReferenceLostCallback<OnButtonPressedListenerAdapterSingle> onWeakLinkLost;


    OnButtonPressedListenerAdapterSingle(@Nonnull final OnButtonPressedListener listener,
                                         @Nonnull final Handler handler,
                                         @Nonnull final WeakReferenceLostCallback<OnButtonPressedListenerAdapterSingle> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onButtonPressed(@Nonnull final String deviceId, boolean isPressed) {
        // A single get() keeps the check and the queued call consistent even if collection happens
        // in between.
        final OnButtonPressedListener listener = this.wrapped.get();
        if (listener != null) {
            this.handler.post(() -> listener.onButtonPressed(isPressed));
        } else {
            // This repeats for each further button event, since nothing here records that the
            // reference was lost.
            this.onWeakLinkLost.onWeakReferenceLost(this);
        }
    }

    @Override
    public void onActivationStateChanged(@Nonnull final String deviceId, @Nonnull final InternalActivationState state) {
        // Not handled.
    }

    @Override
    public void onBatteryChanged(@Nonnull final String deviceId, int level, boolean charging, boolean critical) {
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
