/*
 * Converts between the internal enums and the public ones, one static method per pair, overloaded
 * by parameter type. Only precision and handedness convert in both directions. Each switch has a
 * default that returns a fixed constant rather than throwing. A null argument throws
 * NullPointerException, because Java switches on enums cannot take null.
 */
package de.galvodor.gesture;

class ExternalEnums {

    /**
     * Holds only static conversions and is never instantiated.
     */
    private ExternalEnums() {}

    /**
     * Names correspond one to one except DEL, which becomes DELETE. An internal gesture without a
     * case would be reported as ROTATE_RL.
     */
    static Gesture from(InternalGesture g) {
        switch (g) {
            case ROTATE_RL: return Gesture.ROTATE_RL;
            case ROTATE_LR: return Gesture.ROTATE_LR;
            case CIRCLE_R:  return Gesture.CIRCLE_R;
            case CIRCLE_L:  return Gesture.CIRCLE_L;
            case SWIPE_R:   return Gesture.SWIPE_R;
            case SWIPE_L:   return Gesture.SWIPE_L;
            case SWIPE_UP:  return Gesture.SWIPE_UP;
            case SWIPE_DOWN:return Gesture.SWIPE_DOWN;
            case CHECK_MARK:return Gesture.CHECK_MARK;
            case CROSS_MARK:return Gesture.CROSS_MARK;
            case EARTOUCH_L:return Gesture.EARTOUCH_L;
            case EARTOUCH_R:return Gesture.EARTOUCH_R;
            case TAP:       return Gesture.TAP;
            case DEL:       return Gesture.DELETE;
            default:        return Gesture.ROTATE_RL;
        }
    }

    /**
     * Produces the display name, e.g. SWIPE_UP gives "Swipe Up" and DEL gives "Delete".
     */
    static String nameFrom(InternalGesture g) {
        return from(g).toString();
    }

    /**
     * Both InternalActivationState constants have cases, so the ACTIVE default is not reached for
     * them.
     */
    static ActivationState from(InternalActivationState state) {
        switch (state) {
            case ACTIVE: return ActivationState.ACTIVE;
            case INACTIVE: return ActivationState.INACTIVE;
            default: return ActivationState.ACTIVE;
        }
    }


    /**
     * Any constant without a case is reported as DISCONNECTING.
     */
    static ConnectionState from(InternalConnectionState connectionState) {
        switch (connectionState) {
            case DISCONNECTED: return ConnectionState.DISCONNECTED;
            case CONNECTING:   return ConnectionState.CONNECTING;
            case CONNECTED:    return ConnectionState.CONNECTED;
            case RECONNECTING: return ConnectionState.RECONNECTING;
            case DISCONNECTING:return ConnectionState.DISCONNECTING;
            default:           return ConnectionState.DISCONNECTING;
        }
    }

    /**
     * Any constant without a case is reported as NONE.
     */
    static ConnectionReason from(InternalConnectionReason reason) {
        switch (reason) {
            case NONE:                  return ConnectionReason.NONE;
            case PENDING:               return ConnectionReason.PENDING;
            case SUCCESS:               return ConnectionReason.SUCCESS;
            case CONNECTION_FAILED:     return ConnectionReason.CONNECTION_FAILED;
            case BOARD_SETUP_FAILED:    return ConnectionReason.BOARD_SETUP_FAILED;
            case LOW_BATTERY:           return ConnectionReason.LOW_BATTERY;
            case INCOMPATIBLE_DEVICE:   return ConnectionReason.INCOMPATIBLE_DEVICE;
            default:                    return ConnectionReason.NONE;
        }
    }

    /**
     * Drops the "PRECISION_" prefix, e.g. PRECISION_MEDIUM gives MEDIUM. Unlisted values fall back
     * to LOOSE.
     */
    static RequiredGesturePrecision from(InternalRequiredGesturePrecision precision) {
        switch (precision) {
            case PRECISION_LOOSE:  return RequiredGesturePrecision.LOOSE;
            case PRECISION_MEDIUM: return RequiredGesturePrecision.MEDIUM;
            case PRECISION_STRICT: return RequiredGesturePrecision.STRICT;
            default:               return RequiredGesturePrecision.LOOSE;
        }
    }

    /**
     * Drops the "PALM_FACING_" prefix. All four InternalAirmousePalmDirection constants have
     * cases, so the DOWNWARDS default is not reached for them.
     */
    static AirmousePalmDirection from(InternalAirmousePalmDirection d) {
        switch (d) {
            case PALM_FACING_DOWNWARDS: return AirmousePalmDirection.DOWNWARDS;
            case PALM_FACING_SIDEWAYS:  return AirmousePalmDirection.SIDEWAYS;
            case PALM_FACING_UPWARDS:   return AirmousePalmDirection.UPWARDS;
            case INCONCLUSIVE:          return AirmousePalmDirection.INCONCLUSIVE;
            default:                    return AirmousePalmDirection.DOWNWARDS;
        }
    }

    /**
     * Inverse of the precision mapping above, so LOOSE, MEDIUM and STRICT each survive a round
     * trip.
     */
    static InternalRequiredGesturePrecision toRequiredGesturePrecision(RequiredGesturePrecision precision) {
        switch (precision) {
            case LOOSE:  return InternalRequiredGesturePrecision.PRECISION_LOOSE;
            case MEDIUM: return InternalRequiredGesturePrecision.PRECISION_MEDIUM;
            case STRICT: return InternalRequiredGesturePrecision.PRECISION_STRICT;
            default:     return InternalRequiredGesturePrecision.PRECISION_LOOSE;
        }
    }

    /**
     * Both handedness directions fall back to RIGHT_HANDED for values without a case.
     */
    static InternalHandedness toHandedness(Handedness handedness) {
        switch (handedness) {
            case LEFT_HANDED:   return InternalHandedness.LEFT_HANDED;
            case RIGHT_HANDED:  return InternalHandedness.RIGHT_HANDED;
            default:            return InternalHandedness.RIGHT_HANDED;
        }
    }

    static Handedness from(InternalHandedness handedness) {
        switch (handedness) {
            case LEFT_HANDED:   return Handedness.LEFT_HANDED;
            case RIGHT_HANDED:  return Handedness.RIGHT_HANDED;
            default:            return Handedness.RIGHT_HANDED;
        }
    }
}
