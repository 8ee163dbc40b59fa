package de.galvodor.gesture;

/**
 * precision requirements for gesture recognition
 */
enum InternalRequiredGesturePrecision {
    /**
     * Declared from loosest to strictest, so ordinals rise with strictness.
     */
    PRECISION_LOOSE,
    PRECISION_MEDIUM,
    PRECISION_STRICT
}
