/*
 * Works like the multi-band adapter, but targets the single-band listener. The band address is
 * dropped and only the quality value is posted on the handler. A collected listener is reported
 * through onWeakLinkLost, and activation, battery, button and handedness events are ignored.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnStreamQualityChangeListenerAdapterSingle extends InternalSensorHandler {
    @Nonnull
    private final WeakReference<OnStreamQualityChangeListener> wrapped;
    @Nonnull
    private final Handler handler;
    @Nonnull
    private final WeakReferenceLostCallback<OnStreamQualityChangeListenerAdapterSingle> onWeakLinkLost;

    OnStreamQualityChangeListenerAdapterSingle(
            @Nonnull OnStreamQualityChangeListener listener,
            @Nonnull Handler handler,
            @Nonnull WeakReferenceLostCallback<OnStreamQualityChangeListenerAdapterSingle> onWeakLinkLost) {

        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }

    @Override
    public void onStreamQualityChanged(@Nonnull String address, int quality) {
        // This local strong reference survives until the posted lambda runs, so a listener
        // collected in between still gets this event.
        OnStreamQualityChangeListener listener = wrapped.get();
        if (listener != null) {
            // The single-band interface has no address parameter, so events from any band arrive
            // without telling them apart.
            handler.post(() -> listener.onStreamQualityChanged(quality));
        } else {
            onWeakLinkLost.onWeakReferenceLost(this);
        }
    }

    @Override
    public void onActivationStateChanged(@Nonnull String address, @Nonnull InternalActivationState state) {

    }

    @Override
    public void onBatteryChanged(@Nonnull String address, int level, boolean charging, boolean full) {

    }

    @Override
    public void onButtonPressed(@Nonnull String address, boolean pressed) {

    }

    @Override
    public void onHandednessChanged(@Nonnull String address, @Nonnull InternalHandedness handedness) {

    }
}
