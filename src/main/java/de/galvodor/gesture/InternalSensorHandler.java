package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * SDK sensor callbacks
 */
abstract class InternalSensorHandler {

    /**
     * Called when sensor activation state changes
     */
    public abstract void onActivationStateChanged(@Nonnull String macaddress, @Nonnull InternalActivationState state);

    /**
     * Called on battery change.
     *
     * @param batteryLevel battery level in percent
     * @param charging     true if charging
     * @param low          true if battery is low
     */
    public abstract void onBatteryChanged(@Nonnull String macaddress, int batteryLevel, boolean charging, boolean low);

    /**
     * Called on stream quality change.
     *
     * @param percentage stream quality percentage
     */
    public abstract void onStreamQualityChanged(@Nonnull String macaddress, int percentage);

    /**
     * Called on handedness change.
     */
    public abstract void onHandednessChanged(@Nonnull String macaddress, @Nonnull InternalHandedness handedness);

    /**
     * Called on sensor button press.
     *
     * @param is_down true if button was pressed, false if released
     */
    public abstract void onButtonPressed(@Nonnull String macaddress, boolean is_down);

}
