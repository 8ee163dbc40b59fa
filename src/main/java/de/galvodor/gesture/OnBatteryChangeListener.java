package de.galvodor.gesture;

/**
 * All necessary calls on battery changes.
 */
public interface OnBatteryChangeListener {

    /**
     * Called when the battery level changed.
     *
     * @param level the actual level in percent.
     * @param isCharging true if it is currently charging.
     * @param isCritical true if capacity reached a critical level.
     */
    void onBatteryChanged(final int level, final boolean isCharging, final boolean isCritical);
}
