/*
 * Unit of work run on a thread started through InternalPlatformThreads; JavaPlatformThreads runs
 * it via func::run on a new daemon thread, and CppProxy forwards run to native code with its
 * handle.
 */
package de.galvodor.gesture;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interface for running a function in external thread.
 */
abstract class InternalThreadFunc {
    /**
     * Function run in extra thread.
     */
    public abstract void run();

    /**
     * Proxy forwarding all calls to the native implementation.
     */
    private static final class CppProxy extends InternalThreadFunc {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        /**
         * Refuses a zero handle so run never forwards one.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy() {
            // Only the first caller of getAndSet sees false and calls nativeDestroy.
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(nativeRef);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void run() {
            native_run(nativeRef);
        }

        private native void nativeDestroy(long nativeRef);

        private native void native_run(long nativeRef);
    }
}
