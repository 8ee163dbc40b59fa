/*
 * Fourteen gesture identifiers, the values InternalGestureHandler.onGesture reports for recognized
 * gestures.
 */
package de.galvodor.gesture;

/**
 * Gesture definitions
 */
enum InternalGesture {
    ROTATE_RL,
    ROTATE_LR,
    CIRCLE_R,
    CIRCLE_L,
    SWIPE_R,
    SWIPE_L,
    SWIPE_UP,
    SWIPE_DOWN,
    CHECK_MARK,
    CROSS_MARK,
    EARTOUCH_R,
    EARTOUCH_L,
    TAP,
    DEL
}
