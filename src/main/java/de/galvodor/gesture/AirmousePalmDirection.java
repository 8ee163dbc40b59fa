package de.galvodor.gesture;

/**
 * Public counterpart of InternalAirmousePalmDirection; unknown internal values map to DOWNWARDS.
 */
public enum AirmousePalmDirection {
    /**
     * signal palm facing downwards
     */
    DOWNWARDS,

    /**
     * signal palm facing sideways
     */
    SIDEWAYS,

    /**
     * signal palm facing upwards
     */
    UPWARDS,

    /**
     * signal orientation inconclusive
     */
    INCONCLUSIVE,
};
