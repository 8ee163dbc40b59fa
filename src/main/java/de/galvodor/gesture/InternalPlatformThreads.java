/*
 * Abstraction for starting named threads that run an InternalThreadFunc. JavaPlatformThreads
 * implements it with a daemon Java thread, while the private CppProxy forwards createThread, with
 * its stored handle, to a native implementation.
 */
package de.galvodor.gesture;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SDK Thread wrapping logic
 */
abstract class InternalPlatformThreads {
    /**
     * Wrap a thread called from SDK
     *
     * @param name Thread name
     * @param func function placed in thread
     */
    public abstract void createThread(@Nonnull String name, @Nullable InternalThreadFunc func);

    /**
     * Proxy forwarding all calls to the native implementation.
     */
    private static final class CppProxy extends InternalPlatformThreads {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        /**
         * Private and not called from Java here, so proxies are made by native code; a zero handle
         * is refused.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy() {
            // getAndSet makes the native release happen once, whether reached explicitly or from
            // finalize.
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
        public void createThread(String name, InternalThreadFunc func) {
            // Name and func are handed to native code unchanged.
            native_createThread(nativeRef, name, func);
        }

        private native void nativeDestroy(long nativeRef);

        private native void native_createThread(long nativeRef, String name, InternalThreadFunc func);
    }
}
