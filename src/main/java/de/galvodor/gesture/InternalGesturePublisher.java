/*
 * Java handle on a native gesture publisher: create obtains an instance from native code given a
 * resource manager and three model names, the setters choose the sensor, event mask, models,
 * threshold and modes, and start, run and stop drive it. The abstract class holds no state of its
 * own; every method is implemented by the private CppProxy, which passes its stored nativeRef plus
 * the arguments to the matching native method and returns what that gives back. The int constants
 * are bit flags for the mask given to setEventMask.
 */
package de.galvodor.gesture;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper around the native gesture publisher
 */
abstract class InternalGesturePublisher {

    /**
     * Creates a gesture publisher.
     *
     * @param man       engine resource manager (at least providing models)
     * @param gmr_model model for gesture classification
     * @param dmr_model model for digit classification
     * @param air_model model for air writing
     */
    @Nullable
    public static InternalGesturePublisher create(@Nullable InternalResourceManager man, @Nonnull String gmr_model, @Nonnull String dmr_model, @Nonnull String air_model) {
        // Delegates to the native factory; the result is @Nullable, so callers must check it
        // before use.
        return CppProxy.create(man, gmr_model, dmr_model, air_model);
    }

    //Event mask
    public static final int GARBAGE = 1;
    /**
     * Each gesture flag is a single bit, from GARBAGE at bit 0 up to SWIPE_DOWN at bit 14, so
     * flags combine with bitwise OR, e.g. SWIPE_R | SWIPE_L = 32 + 64 = 96 selects both.
     */
    public static final int ROTATE_RL = 2;
    public static final int ROTATE_LR = 4;
    public static final int CIRCLE_R = 8;
    public static final int CIRCLE_L = 16;
    public static final int SWIPE_R = 32;
    public static final int SWIPE_L = 64;
    public static final int TAP = 128;
    public static final int DEL = 256;
    public static final int EARTOUCH_R = 512;
    public static final int EARTOUCH_L = 1024;
    /**
     * X_MARK is bit 12 and CHECK_MARK bit 11; they are declared out of numeric order, which makes
     * no difference when flags are ORed.
     */
    public static final int X_MARK = 4096;
    public static final int CHECK_MARK = 2048;
    public static final int SWIPE_UP = 8192;
    public static final int SWIPE_DOWN = 16384;
    /**
     * 32767 is 2^15 - 1, all of bits 0 through 14 set, so it includes GARBAGE as well as the
     * fourteen gesture bits; ALL16_GESTURES below has the same value.
     */
    public static final int STD16_GESTURES = 32767;
    public static final int ALL16_GESTURES = 32767;
    /**
     * The mode flags sit above the gesture bits (MOUSE_EVENTS bit 24, AIR_WRITING bit 25,
     * DEV_VERSION bit 26, MOUSE_EVENTS_MADGWICK bit 27, VERBOSE bit 30), so they OR with
     * STD16_GESTURES without overlap, e.g. STD16_GESTURES | MOUSE_EVENTS = 32767 + 16777216 =
     * 16809983.
     */
    public static final int AIR_WRITING = 33554432;
    public static final int MOUSE_EVENTS = 16777216;
    public static final int DEV_VERSION = 67108864;
    public static final int VERBOSE = 1073741824;
    public static final int MOUSE_EVENTS_MADGWICK = 134217728;

    /**
     * Set which sensor is (re)published.
     *
     * @param mac_address Sensor to read data from
     */
    public abstract void setSensor(@Nonnull String mac_address);

    /**
     * Connects asynchronuously to a sensor.
     *
     * @param mac_address Sensor to read data from
     */
    public abstract void setSensorAsync(@Nonnull String mac_address);

    /**
     * Switch single gestures on/off
     *
     * @param mask event mask
     */
    public abstract void setEventMask(int mask);

    /**
     * Set model for gmr
     *
     * @param filename model file
     */
    public abstract void setGestureModel(@Nonnull String filename);

    /**
     * Set model for dmr
     *
     * @param filename model file
     */
    public abstract void setDigitModel(@Nonnull String filename);

    /**
     * Set model for air writing
     *
     * @param filename model file
     */
    public abstract void setAirwritingModel(@Nonnull String filename);

    /**
     * Set recognition threshold.
     *
     * @param threshold gesture threshold
     */
    public abstract void setGestureThreshold(float threshold);

    /**
     * Retrieve recognition threshold.
     *
     * @return gesture threshold for gesture recognition
     */
    public abstract float getGestureThreshold();

    /**
     * Toggle verbose output
     */
    public abstract void setVerbose(boolean verbose);

    /**
     * Toggle use topics rather events
     */
    public abstract void setUseTopics(boolean use_topics);

    /**
     * Toggle airmouse
     */
    public abstract void enableAirmouse(boolean enable);

    /**
     * Toggle airmouse with madgwick filter
     */
    public abstract void enableAirmouseMadgwick(boolean enable);

    /**
     * Toggle air writing
     */
    public abstract void enableAirwriting(boolean enable);

    /**
     * resets the airmouse reference
     */
    public abstract void resetAirmouseReference();

    /**
     * Stop publisher again
     */
    public abstract void stop();

    /**
     * Run publisher.
     */
    public abstract void run();

    /**
     * Start publisher.
     */
    public abstract void start();

    /**
     * Proxy forwarding all calls to the native implementation.
     */
    private static final class CppProxy extends InternalGesturePublisher {
        /**
         * getAndSet on this flag lets only one of several destroy calls, from any thread, reach
         * nativeDestroy.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        /**
         * Native handle passed as the first argument of every native call; fixed for the proxy's
         * lifetime.
         */
        private final long nativeRef;

        /**
         * Private, and no Java code here calls it, so instances are made from native code.
         */
        private CppProxy(long nativeRef) {
            // A zero handle is refused up front, so a proxy never forwards calls with a zero
            // reference.
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy() {
            // getAndSet returns the old value, so only the first caller sees false and frees the
            // native object; later calls, including the one from finalize, do nothing.
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(nativeRef);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Frees the native object when the proxy is garbage collected, unless
            // _djinni_private_destroy already did, then defers to Object.finalize.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void setSensor(String mac_address) {
            native_setSensor(nativeRef, mac_address);
        }

        @Override
        public void setSensorAsync(String mac_address) {
            native_setSensorAsync(nativeRef, mac_address);
        }

        @Override
        public void setEventMask(int mask) {
            // The mask is forwarded unchanged; no bits are checked or filtered on the Java side.
            native_setEventMask(nativeRef, mask);
        }

        @Override
        public void setGestureModel(String filename) {
            native_setGestureModel(nativeRef, filename);
        }

        @Override
        public void setDigitModel(String filename) {
            native_setDigitModel(nativeRef, filename);
        }

        @Override
        public void setAirwritingModel(String filename) {
            native_setAirwritingModel(nativeRef, filename);
        }

        @Override
        public void setGestureThreshold(float threshold) {
            // Forwarded as is; no range check is done in Java.
            native_setGestureThreshold(nativeRef, threshold);
        }

        @Override
        public float getGestureThreshold() {
            return native_getGestureThreshold(nativeRef);
        }

        @Override
        public void setVerbose(boolean verbose) {
            native_setVerbose(nativeRef, verbose);
        }

        @Override
        public void setUseTopics(boolean use_topics) {
            native_setUseTopics(nativeRef, use_topics);
        }

        @Override
        public void enableAirmouse(boolean enable) {
            native_enableAirmouse(nativeRef, enable);
        }

        @Override
        public void enableAirmouseMadgwick(boolean enable) {
            native_enableAirmouseMadgwick(nativeRef, enable);
        }

        @Override
        public void enableAirwriting(boolean enable) {
            native_enableAirwriting(nativeRef, enable);
        }

        @Override
        public void resetAirmouseReference() {
            native_resetAirmouseReference(nativeRef);
        }

        @Override
        public void stop() {
            native_stop(nativeRef);
        }

        @Override
        public void run() {
            native_run(nativeRef);
        }

        @Override
        public void start() {
            native_start(nativeRef);
        }

        /**
         * Implemented natively; its result is what the public create returns.
         */
        @Nullable
        public static native InternalGesturePublisher create(@Nullable InternalResourceManager man, @Nonnull String gmr_model,
                @Nonnull String dmr_model, @Nonnull String air_model);

        private native void nativeDestroy(long nativeRef);

        private native void native_enableAirmouse(long nativeRef, boolean enable);

        private native void native_enableAirmouseMadgwick(long nativeRef, boolean enable);

        private native void native_enableAirwriting(long nativeRef, boolean enable);

        private native float native_getGestureThreshold(long nativeRef);

        private native void native_resetAirmouseReference(long nativeRef);

        private native void native_run(long nativeRef);

        private native void native_setAirwritingModel(long nativeRef, String filename);

        private native void native_setDigitModel(long nativeRef, String filename);

        private native void native_setEventMask(long nativeRef, int mask);

        private native void native_setGestureModel(long nativeRef, String filename);

        private native void native_setGestureThreshold(long nativeRef, float threshold);

        private native void native_setSensor(long nativeRef, String mac_address);

        private native void native_setSensorAsync(long nativeRef, String mac_address);

        private native void native_setUseTopics(long nativeRef, boolean use_topics);

        private native void native_setVerbose(long nativeRef, boolean verbose);

        private native void native_start(long nativeRef);

        private native void native_stop(long nativeRef);
    }
}
