/*
 * Callback that takes notification payloads as raw bytes; the private CppProxy lets a native
 * implementation serve as this callback by forwarding notificationReceived with its stored handle.
 */
package de.galvodor.gesture;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Callback interface for received notifications
 */
abstract class InternalNotificationCallback {

    /**
     * Called internally
     *
     * @param data notification data
     */
    public abstract void notificationReceived(@Nonnull byte[] data);

    /**
     * Proxy forwarding all calls to the native implementation.
     */
    private static final class CppProxy extends InternalNotificationCallback {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        /**
         * A zero handle is rejected, so every forwarded call carries a nonzero native reference.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy() {
            // Only the first caller sees false from getAndSet, so the native object is freed once
            // even when finalize runs after an explicit destroy.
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
        public void notificationReceived(byte[] data) {
            native_notificationReceived(nativeRef, data);
        }

        private native void nativeDestroy(long nativeRef);

        private native void native_notificationReceived(long nativeRef, byte[] data);
    }
}
