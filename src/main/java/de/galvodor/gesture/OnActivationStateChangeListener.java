package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * Listener for activation state changes
 */
public interface OnActivationStateChangeListener {
    /**
     * The state is declared non-null, so implementations can skip null checks.
     */
    void onActivationStateChanged(@Nonnull ActivationState state);
}
