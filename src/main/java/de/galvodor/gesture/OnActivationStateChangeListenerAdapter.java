/*
 * Bridges activation-state events from the sensor handler to a listener from the multi package,
 * and holds that listener only weakly. onActivationStateChanged converts the internal state
 * through ExternalEnums.from and posts the call, with its device id, onto the given Handler, so
 * the listener runs on that handler's thread. If the listener has been collected, the adapter
 * instead reports itself to the lost-reference callback. The other sensor events are ignored.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnActivationStateChangeListenerAdapter extends InternalSensorHandler {

    /**
     * Weak, so registering this adapter does not keep the listener alive; get() returns null once
     * the listener has been collected.
     */
    @Nonnull
    private final WeakReference<de.galvodor.gesture.multi.OnActivationStateChangeListener> wrapped;

    @Nonnull
    private final Handler handler;

    @Nonnull
    private final WeakReferenceLostCallback<OnActivationStateChangeListenerAdapter> onWeakLinkLost;


    OnActivationStateChangeListenerAdapter(@Nonnull final de.galvodor.gesture.multi.OnActivationStateChangeListener listener,
                                           @Nonnull final Handler handler,
                                           @Nonnull final WeakReferenceLostCallback<OnActivationStateChangeListenerAdapter> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onActivationStateChanged(@Nonnull final String deviceId,
                                         @Nonnull final InternalActivationState state) {
        // Read once into a local so the null check and the posted lambda use the same object; the
        // lambda then holds it strongly until it runs.
        final de.galvodor.gesture.multi.OnActivationStateChangeListener listener = this.wrapped.get();
        if (listener != null) {
            this.handler.post(() -> listener.onActivationStateChanged(deviceId, ExternalEnums.from(state)));
        } else {
            // Nothing here marks the adapter as spent, so each later activation event calls this
            // again.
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
