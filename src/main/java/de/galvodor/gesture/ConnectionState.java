package de.galvodor.gesture;

/**
 * Public connection states; unknown internal states map to DISCONNECTING.
 */
public enum ConnectionState {
    /** in process of connecting and setting up */
    CONNECTING,
    /** connected and ready to use */
    CONNECTED,
    /** in process of disconnecting */
    DISCONNECTING,
    /** disconnected and ready to be used */
    DISCONNECTED,
    /** connection reset, trying to reconnect */
    RECONNECTING,
};
