/*
 * Public two-state activation flag that ExternalEnums produces from InternalActivationState.
 */
package de.galvodor.gesture;

public enum ActivationState {
    INACTIVE, ACTIVE
};
