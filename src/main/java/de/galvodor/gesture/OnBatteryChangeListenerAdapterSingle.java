/*
 * Delivers battery reports to a single-device listener, which gets the level and the charging and
 * critical flags but not the device id. Delivery is posted to the Handler, so it happens after
 * this method returns and on that handler's thread. If the listener has been collected, each
 * incoming battery event becomes a call on the lost-reference callback instead. The other sensor
 * events do nothing.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnBatteryChangeListenerAdapterSingle extends InternalSensorHandler {

    /**
     * Only a weak link, so when nothing else references the listener it may be collected, and
     * events then stop being posted.
     */
    @Nonnull
    private final WeakReference<OnBatteryChangeListener> wrapped;

    @Nonnull
    private final Handler handler;

    @Nonnull
    private final WeakReferenceLostCallback<OnBatteryChangeListenerAdapterSingle> onWeakLinkLost;


    OnBatteryChangeListenerAdapterSingle(@Nonnull final OnBatteryChangeListener listener,
                                         @Nonnull final Handler handler,
                                         @Nonnull final WeakReferenceLostCallback<OnBatteryChangeListenerAdapterSingle> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onBatteryChanged(@Nonnull final String deviceId,
                                 int level, boolean isCharging, boolean isCritical) {
        final OnBatteryChangeListener listener = this.wrapped.get();
        if (listener != null) {
            // Posting queues the call even when this runs on the handler's own thread, so the
            // listener is never invoked re-entrantly from inside this method.
            this.handler.post(() -> listener.onBatteryChanged(level, isCharging, isCritical));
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
