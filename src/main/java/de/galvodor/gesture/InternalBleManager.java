/*
 * Declares the Bluetooth LE operations an implementation must supply to the engine's create
 * factory: scanning, connecting and disconnecting peripherals by UUID string, reading and writing
 * characteristics, and subscribing to notifications.
 */
package de.galvodor.gesture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

abstract class InternalBleManager {
    /**
     * scanLength_ms is a short, so the longest scan it can express is 32767 ms.
     */
    public abstract void scan(short scanLength_ms, @Nullable InternalSearchCallback searchCallback);

    public abstract void stopScan();

    public abstract boolean connect(@Nonnull String peripheralUuid);

    public abstract boolean disconnect(@Nonnull String peripheralUuid);

    public abstract boolean setDisconnectCallback(@Nonnull String peripheralUuid, @Nullable InternalDisconnectCallback disconnectCallback);

    @Nonnull
    public abstract byte[] readChar(@Nonnull String peripheralUuid, @Nonnull String charUuid);

    public abstract void writeChar(@Nonnull String peripheralUuid, @Nonnull String charUuid, @Nonnull byte[] data, boolean reliableWrite);

    public abstract boolean enableNotifications(@Nonnull String peripheralUuid, @Nonnull String charUuid, @Nullable InternalNotificationCallback notifyCallback);
}
