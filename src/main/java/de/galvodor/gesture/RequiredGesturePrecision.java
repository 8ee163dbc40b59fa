/*
 * Lists three precision levels, declared as LOOSE, MEDIUM, then STRICT.
 */
package de.galvodor.gesture;

public enum RequiredGesturePrecision {
    LOOSE, MEDIUM, STRICT
}
