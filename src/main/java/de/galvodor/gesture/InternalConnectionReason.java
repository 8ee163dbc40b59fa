/*
 * Names the reason reported with each connection state change to an InternalEngineHandler.
 */
package de.galvodor.gesture;

enum InternalConnectionReason {
    NONE,
    PENDING,
    SUCCESS,
    CONNECTION_FAILED,
    BOARD_SETUP_FAILED,
    LOW_BATTERY,
    INCOMPATIBLE_DEVICE
}
