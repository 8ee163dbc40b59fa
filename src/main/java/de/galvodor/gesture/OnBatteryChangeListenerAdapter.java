/*
 * Passes battery reports from the sensor handler to a multi-device battery listener held weakly.
 * onBatteryChanged posts the device id, the level and the charging and critical flags onto the
 * Handler unchanged, so the listener runs on that handler's thread. Once the listener is
 * collected, the adapter reports itself to the lost-reference callback. Activation, button,
 * handedness and stream-quality events are ignored.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnBatteryChangeListenerAdapter extends InternalSensorHandler {

    /**
     * Weak reference, so this adapter alone does not keep the listener reachable.
     */
    @Nonnull
    private final WeakReference<de.galvodor.gesture.multi.OnBatteryChangeListener> wrapped;

    @Nonnull
    private final Handler handler;

    @Nonnull
    private final WeakReferenceLostCallback<OnBatteryChangeListenerAdapter> onWeakLinkLost;


    OnBatteryChangeListenerAdapter(@Nonnull final de.galvodor.gesture.multi.OnBatteryChangeListener listener,
                                   @Nonnull final Handler handler,
                                   @Nonnull final WeakReferenceLostCallback<OnBatteryChangeListenerAdapter> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onBatteryChanged(@Nonnull final String deviceId,
                                 int level, boolean isCharging, boolean isCritical) {
        // Fetched once so the null test and the queued call refer to one instance; a second get()
        // could return null between them.
        final de.galvodor.gesture.multi.OnBatteryChangeListener listener = this.wrapped.get();
        if (listener != null) {
            // level is forwarded without any range check, so a reported 57 reaches the listener as
            // 57.
            this.handler.post(() -> listener.onBatteryChanged(deviceId, level, isCharging, isCritical));
        } else {
            this.onWeakLinkLost.onWeakReferenceLost(this);
        }
    }

    @Override
    public void onActivationStateChanged(@Nonnull final String deviceId, @Nonnull final InternalActivationState state) {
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
