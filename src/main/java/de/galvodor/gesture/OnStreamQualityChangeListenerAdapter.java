/*
 * Forwards native stream-quality events to a multi-band listener, keeping the band address. Each
 * event is posted onto the supplied handler's thread. The other four sensor events are ignored.
 * The listener is held only weakly. Once it has been collected, every later quality event hands
 * this adapter to onWeakLinkLost instead of delivering anything.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnStreamQualityChangeListenerAdapter extends InternalSensorHandler {
    @Nonnull
    private final WeakReference<de.galvodor.gesture.multi.OnStreamQualityChangeListener> wrapped;
    @Nonnull
    private final Handler handler;
    @Nonnull
    private final WeakReferenceLostCallback<OnStreamQualityChangeListenerAdapter> onWeakLinkLost;

    OnStreamQualityChangeListenerAdapter(
            @Nonnull de.galvodor.gesture.multi.OnStreamQualityChangeListener listener,
            @Nonnull Handler handler,
            @Nonnull WeakReferenceLostCallback<OnStreamQualityChangeListenerAdapter> onWeakLinkLost) {

        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }

    @Override
    public void onStreamQualityChanged(@Nonnull String address, int quality) {
        // The reference is read once into a local, so the posted lambda keeps its own strong hold
        // on the listener. Delivery then still happens even if the listener is collected before
        // the handler runs it.
        de.galvodor.gesture.multi.OnStreamQualityChangeListener listener = wrapped.get();
        if (listener != null) {
            handler.post(() -> listener.onStreamQualityChanged(address, quality));
        } else {
            // Any cleanup is left to the owner, which receives this adapter as the link that was
            // lost.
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
