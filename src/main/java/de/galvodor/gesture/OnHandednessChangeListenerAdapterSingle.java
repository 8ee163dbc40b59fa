/*
 * Forwards wearing-arm changes to a single-device listener, which receives only the converted
 * handedness. The listener is held weakly. Each event either posts the call onto the Handler or,
 * once the listener is collected, reports this adapter to the lost-reference callback. Every other
 * sensor callback is left empty.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnHandednessChangeListenerAdapterSingle extends InternalSensorHandler {

    @Nonnull
    private final WeakReference<OnHandednessChangeListener> wrapped;

    @Nonnull
    private final Handler handler;

    @Nonnull
    private final WeakReferenceLostCallback<OnHandednessChangeListenerAdapterSingle> onWeakLinkLost;


    /**
     * The public constructor is still limited by the package-private class, so only code in this
     * package can create the adapter.
     */
    public OnHandednessChangeListenerAdapterSingle(@Nonnull final OnHandednessChangeListener listener,
                                                   @Nonnull final Handler handler,
                                                   @Nonnull final WeakReferenceLostCallback<OnHandednessChangeListenerAdapterSingle> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onHandednessChanged(@Nonnull final String deviceId, @Nonnull final InternalHandedness handedness) {
        // Fetching once avoids a null appearing between the check and the use; the lambda then
        // holds the listener strongly until the handler runs it.
        final OnHandednessChangeListener listener = this.wrapped.get();
        if (listener != null) {
            // ExternalEnums.from runs inside the lambda, so the conversion happens on the
            // handler's thread, not the caller's.
            this.handler.post(() -> listener.onHandednessChanged(ExternalEnums.from(handedness)));
        } else {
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
