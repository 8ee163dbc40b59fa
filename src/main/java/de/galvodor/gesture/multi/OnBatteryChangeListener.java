package de.galvodor.gesture.multi;

import javax.annotation.Nonnull;

/**
 * Listens for battery changes to get notified about the current battery level.
 */
public interface OnBatteryChangeListener {
    /**
     * Called when battery level has changed.
     *
     * @param level The new battery level.
     */
    void onBatteryChanged(@Nonnull String address, int level, boolean charging, boolean full);
}
