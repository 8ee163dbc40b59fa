/*
 * Callback contract for air-mouse events: per-device movement coordinates with palm direction,
 * plus clicks.
 */
package de.galvodor.gesture;

import javax.annotation.Nonnull;

abstract class InternalAirmouseHandler {

    public abstract void onMove(@Nonnull String deviceId, float x, float y, float z, @Nonnull InternalAirmousePalmDirection direction);

    public abstract void onClick(@Nonnull String deviceId);

}
