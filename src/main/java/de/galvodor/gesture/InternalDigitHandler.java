/*
 * Callback that receives a digit value together with the UUID string of the peripheral it came
 * from.
 */
package de.galvodor.gesture;

import javax.annotation.Nonnull;

abstract class InternalDigitHandler {
    public abstract void onDigit(@Nonnull String peripheralUuid, int digit);
}
