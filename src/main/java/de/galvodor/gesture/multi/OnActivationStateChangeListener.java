package de.galvodor.gesture.multi;

import de.galvodor.gesture.ActivationState;

import javax.annotation.Nonnull;

/**
 * Multi-band variant; address identifies which band changed.
 */
public interface OnActivationStateChangeListener {
    /**
     * Called when the activation state of the band changes.
     *
     * @param state The new band's activation state.
     */
    void onActivationStateChanged(@Nonnull String address, @Nonnull ActivationState state);
}
