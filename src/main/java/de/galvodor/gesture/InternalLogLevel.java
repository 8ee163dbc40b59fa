/*
 * Four log severities, declared from debug up to error.
 */
package de.galvodor.gesture;

/**
 * Log levels.
 */
enum InternalLogLevel {
    LEVEL_DEBUG,
    LEVEL_INFO,
    LEVEL_WARN,
    LEVEL_ERROR
}
