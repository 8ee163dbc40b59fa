/*
 * Lets an adapter report itself when its weakly held listener is gone.
 */
package de.galvodor.gesture;

interface WeakReferenceLostCallback<T> {
    void onWeakReferenceLost(T linkLost);
}
