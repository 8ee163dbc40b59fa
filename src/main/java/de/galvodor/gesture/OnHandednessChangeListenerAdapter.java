/*
 * Forwards wearing-arm changes, with the device id, to a multi-device handedness listener held
 * weakly. onHandednessChanged converts the value with ExternalEnums.from within the posted lambda
 * and queues it on the Handler, so the listener runs on that handler's thread. If the listener was
 * collected, the adapter passes itself to the lost-reference callback instead. Activation,
 * battery, button and stream-quality events are ignored.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnHandednessChangeListenerAdapter extends InternalSensorHandler {

    /**
     * Weak, so the adapter never keeps the listener alive on its own.
     */
    @Nonnull
    private final WeakReference<de.galvodor.gesture.multi.OnHandednessChangeListener> wrapped;

    @Nonnull
    private final Handler handler;

    @Nonnull
    private final WeakReferenceLostCallback<OnHandednessChangeListenerAdapter> onWeakLinkLost;


    /**
     * The constructor is public, but the class is package-private, so code outside the package
     * still cannot name or create it.
     */
    public OnHandednessChangeListenerAdapter(@Nonnull final de.galvodor.gesture.multi.OnHandednessChangeListener listener,
                                             @Nonnull final Handler handler,
                                             @Nonnull final WeakReferenceLostCallback<OnHandednessChangeListenerAdapter> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onHandednessChanged(@Nonnull final String deviceId, @Nonnull final InternalHandedness handedness) {
        final de.galvodor.gesture.multi.OnHandednessChangeListener listener = this.wrapped.get();
        if (listener != null) {
            this.handler.post(() -> listener.onHandednessChanged(deviceId, ExternalEnums.from(handedness)));
        } else {
            // While the listener stays gone, each later handedness event repeats this call.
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
    public void onButtonPressed(@Nonnull final String deviceId, boolean isPressed) {
        // Not handled.
    }

    @Override
    public void onStreamQualityChanged(@Nonnull final String deviceId, int quality) {
        // Not handled.
    }
}
