/*
 * Forwards button press and release events, with their device id, to a multi-device listener kept
 * behind a weak reference. While the listener is still reachable, the call is queued on the
 * Handler; once it has been collected, the adapter hands itself to the lost-reference callback.
 * All other sensor callbacks are empty, so this adapter reacts only to button events.
 */
package de.galvodor.gesture;

import android.os.Handler;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

class OnButtonPressedListenerAdapter extends InternalSensorHandler {

    @Nonnull
    private final WeakReference<de.galvodor.gesture.multi.OnButtonPressedListener> wrapped;

    @Nonnull
    private final Handler handler;

    /**
     * Receives this adapter, with its exact type, when the wrapped listener is found to be gone.
     */
    @Nonnull
    private final WeakReferenceLostCallback<OnButtonPressedListenerAdapter> onWeakLinkLost;


    OnButtonPressedListenerAdapter(@Nonnull final de.galvodor.gesture.multi.OnButtonPressedListener listener,
                                   @Nonnull final Handler handler,
                                   @Nonnull final WeakReferenceLostCallback<OnButtonPressedListenerAdapter> onWeakLinkLost) {
        this.wrapped = new WeakReference<>(listener);
        this.handler = handler;
        this.onWeakLinkLost = onWeakLinkLost;
    }


    @Override
    public void onButtonPressed(@Nonnull final String deviceId, boolean isPressed) {
        final de.galvodor.gesture.multi.OnButtonPressedListener listener = this.wrapped.get();
        if (listener != null) {
            // true is a press and false a release; both are posted the same way, so a press and
            // its release keep their order in the handler's queue.
            this.handler.post(() -> listener.onButtonPressed(deviceId, isPressed));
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
    public void onHandednessChanged(@Nonnull final String deviceId, @Nonnull final InternalHandedness handedness) {
        // Not handled.
    }

    @Override
    public void onStreamQualityChanged(@Nonnull final String deviceId, int quality) {
        // Not handled.
    }
}
