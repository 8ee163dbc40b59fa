package de.galvodor.gesture;

/**
 * Handedness definitions for internal handling.
 */
enum InternalHandedness {
    /**
     * Declaration order fixes ordinals, so keep RIGHT_HANDED first.
     */
    RIGHT_HANDED,
    LEFT_HANDED
}
