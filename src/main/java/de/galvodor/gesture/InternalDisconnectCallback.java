/*
 * Callback type handed to the BLE manager's setDisconnectCallback, with onDisconnect as its single
 * hook. The nested CppProxy lets a native object act as this callback: it forwards onDisconnect
 * through a long handle and frees that handle once, either by explicit destroy or by finalization.
 */
package de.galvodor.gesture;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class InternalDisconnectCallback {
    public abstract void onDisconnect();

    private static final class CppProxy extends InternalDisconnectCallback
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle names no native object, so construction fails here instead of at the
            // first call.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet lets exactly one caller see false, so nativeDestroy runs at most once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void onDisconnect()
        {
            native_onDisconnect(this.nativeRef);
        }
        private native void native_onDisconnect(long _nativeRef);
    }
}
