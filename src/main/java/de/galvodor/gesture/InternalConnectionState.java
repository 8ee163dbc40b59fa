/*
 * Names the per-peripheral states returned by getConnectionState and passed to engine handlers.
 */
package de.galvodor.gesture;

enum InternalConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTING
}
