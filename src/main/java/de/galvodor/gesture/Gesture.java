package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * Gestures are coupled to their direction, you have to do the gesture in the correct direction to get a callback.
 * Eg. Swipe L will cause a Gesture of SWIPE_R when handedness is set to RIGHT.
 * On callbacks gestures will return the matched direction, eg SWIPE_R
 * Your processing must consider the original gesture AND the hand that was used for it.
 *
 */
public enum Gesture {
    /**
     * "Rotate" Gesture: one complete revolution of the lower arm, either clockwise or counterclockwise.
     * Each hand getting a different gesture the orientation of this gesture is important.
     */
    ROTATE_RL("Rotate RL"),
    /**
     * see ROTATE_RL
     */
    ROTATE_LR("Rotate LR"),
    /**
     * Circle R: Circular motion of the right hand.
     * The orientation of this gesture is important. If performed with an unintended hand that will result in CIRCLE_L
     */
    CIRCLE_R("Circle R"),
    /**
     * see CIRCLE_R
     */
    CIRCLE_L("Circle L"),
    /**
     *  Swipe R: movement of the hand to the right, while keeping it level.
     */
    SWIPE_R("Swipe R"),
    /**
     * see SWIPE_R
     */
    SWIPE_L("Swipe L"),
    /**
     *  Swipe Up: Linear movement of the hand to the up, while keeping it level.
     */
    SWIPE_UP("Swipe Up"),
    /**
     * see SWIPE_UP
     */
    SWIPE_DOWN("Swipe Down"),
    /**
     *  Check Mark: Movement describing a hook. Also known as the "tick" or "OK" gesture.
     */
    CHECK_MARK("Check Mark"),
    /**
     *  Cross Mark: the "X" gesture
     */
    CROSS_MARK("X Mark"),
    /**
     *  Eartouch R: Tapping behind the ear twice with the hand.
     */
    EARTOUCH_R("Eartouch R"),
    /**
     * see EARTOUCH_R
     */
    EARTOUCH_L("Eartouch L"),
    /**
     *  Tap: If you keep your hand relative static and tap with a finger, you will trigger this gesture.
     */
    TAP("Tap"),
    /**
     *  Delete: movement of the hand to the left, while keeping it level.
     */
    DELETE("Delete");


    /**
     * Display label returned by toString; name() still gives the constant name.
     */
    private String  name;

    Gesture(String s) {
        name = s;
    }

    /**
     * to get human readable names of gestures
     *
     * @return this gestures name
     */
    @Nonnull
    public String toString() {
        return name;
    }
};
