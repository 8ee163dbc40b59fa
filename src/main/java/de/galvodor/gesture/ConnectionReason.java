package de.galvodor.gesture;

/**
 * Reason attached to a connection state change; unknown internal reasons map to NONE.
 */
public enum ConnectionReason {
    /** on default and while in process */
    NONE,
    /** current state is pending */
    PENDING,
    /** on success */
    SUCCESS,
    /** failed to extablish connection */
    CONNECTION_FAILED,
    /** connection ok, but failed to configure the Galvodor board */
    BOARD_SETUP_FAILED,
    /** connection lost due to low battery, charge to reconnect */
    LOW_BATTERY,
    /** incompatible versions, compatible versions on both sides are required to exchange data */
    INCOMPATIBLE_DEVICE,
};
