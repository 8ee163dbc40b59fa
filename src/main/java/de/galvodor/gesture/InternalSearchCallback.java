/*
 * Receives sensor search events: onSearchStarted, onSensorFound with a result holding a sensor
 * address and signal strength, and onSearchStopped. The private CppProxy wraps a native
 * implementation of these callbacks and forwards each event with its stored handle.
 */
package de.galvodor.gesture;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * SDK search callbacks
 */
abstract class InternalSearchCallback {

    /**
     * Called on new sensor found
     *
     * @param result found sensor details
     */
    public abstract void onSensorFound(@Nonnull InternalSearchResult result);

    /**
     * Called on search start.
     */
    public abstract void onSearchStarted();

    /**
     * Called on search finish.
     */
    public abstract void onSearchStopped();

    /**
     * Proxy forwarding all calls to the native implementation.
     */
    private static final class CppProxy extends InternalSearchCallback {
        /**
         * Flipped by the first destroy call so later ones skip nativeDestroy.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            // A zero handle is refused, so no callback is ever forwarded with a zero reference.
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy() {
            // getAndSet returns the previous value; only the first caller sees false and frees the
            // native object.
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(nativeRef);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Runs the same once-only release when the proxy is collected, in case it was never
            // destroyed explicitly.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void onSensorFound(InternalSearchResult result) {
            // The InternalSearchResult object itself is passed to native code, not its fields.
            native_onSensorFound(nativeRef, result);
        }

        @Override
        public void onSearchStarted() {
            native_onSearchStarted(nativeRef);
        }

        @Override
        public void onSearchStopped() {
            native_onSearchStopped(nativeRef);
        }

        private native void nativeDestroy(long nativeRef);

        private native void native_onSearchStarted(long nativeRef);

        private native void native_onSearchStopped(long nativeRef);

        private native void native_onSensorFound(long nativeRef, InternalSearchResult result);
    }
}
