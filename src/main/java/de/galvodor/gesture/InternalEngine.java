/*
 * Exposes the gesture engine to Java as an abstract API, implemented here by the nested CppProxy,
 * which wraps a native engine named by a long handle. The static create passes the resource
 * manager, BLE manager, thread provider and options to native code and returns a proxy, or null.
 * Every instance method then forwards its arguments unchanged to a matching native method, with
 * the handle first; the Java side keeps no other state. The handle is released at most once, by an
 * explicit _djinni_private_destroy or by finalization.
 */
package de.galvodor.gesture;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

abstract class InternalEngine {
    /**
     * Only delegates to the native CppProxy.create. Each dependency may be null per its
     * annotation, and so may the result, so callers must check it before calling any instance
     * method. CppProxy's constructor is private, so this factory is how Java code obtains an
     * engine.
     */
    @Nullable
    public static InternalEngine create(@Nullable InternalResourceManager resourceManager,
                                        @Nullable InternalBleManager bleManager,
                                        @Nullable InternalPlatformThreads platformThreads,
                                        @Nullable InternalEngineOptions engineOptions) {
        return CppProxy.create(resourceManager,
                bleManager,
                platformThreads,
                engineOptions);
    }

    /**
     * Ends the engine's work on the native side; it does not release the handle, which remains
     * valid until the proxy is destroyed.
     */
    public abstract void close();

    /**
     * timeout_ms is a short, so the longest search that can be requested is 32767 ms, about 33
     * seconds. A larger int narrowed by the caller wraps around: 40000 cast to short becomes
     * -25536.
     */
    public abstract void searchSensors(short timeout_ms, @Nullable InternalSearchCallback searchCallback);

    public abstract void stopSearch();

    /**
     * Registration and removal are separate native calls, and Java keeps no list of handlers.
     * Duplicates, unknown handlers and null are therefore handled entirely by the native side.
     */
    public abstract void registerEngineHandler( @Nullable InternalEngineHandler handler);

    public abstract void unregisterEngineHandler(@Nullable InternalEngineHandler handler);

    /**
     * Unlike the BLE manager's boolean connect, this returns nothing. The outcome can be read back
     * through getConnectionState or an InternalEngineHandler's onConnectionStateChanged.
     */
    public abstract void connect(@Nonnull String peripheralUuid);

    /**
     * Takes the same InternalSearchCallback type as searchSensors instead of a peripheral UUID;
     * the native side chooses which peripheral to connect.
     */
    public abstract void connectStrongest(@Nullable InternalSearchCallback connectionCallback);

    /**
     * Like connect, this reports nothing directly; watch getConnectionState for the DISCONNECTING
     * and DISCONNECTED values.
     */
    public abstract void disconnect(@Nonnull String peripheralUuid);

    /**
     * Never null per its annotation; the value is one of the five InternalConnectionState
     * constants, computed natively for the given UUID on each call.
     */
    @Nonnull
    public abstract InternalConnectionState getConnectionState(@Nonnull String peripheralUuid);

    @Nonnull
    public abstract ArrayList<String> getBands();

    /**
     * Sensor handlers have their own register and unregister pair; removing a sensor handler
     * through another handler type's method does not apply to it.
     */
    public abstract void registerSensorHandler( @Nullable InternalSensorHandler handler);

    public abstract void unregisterSensorHandler( @Nullable InternalSensorHandler handler);

    /**
     * The three booleans map by position to LEDs one to three and are passed unchanged. For
     * example, (uuid, true, false, true) sends led1 and led3 as on.
     */
    public abstract void setLed(@Nonnull String peripheralUuid, boolean led1, boolean led2, boolean led3);

    /**
     * Takes the same three flags as setLed plus an InternalLedPattern, all sent in a single native
     * call.
     */
    public abstract void setLedPattern(@Nonnull String peripheralUuid, boolean led1, boolean led2, boolean led3, @Nonnull InternalLedPattern ledPattern);

    /**
     * timeOn_ms is a plain int with no range check in Java, so zero or negative durations reach
     * native code as given.
     */
    public abstract void vibrate(@Nonnull String peripheralUuid, int timeOn_ms);

    /**
     * Per-peripheral setting keyed by the UUID string; getActivationState reads it back from
     * native code instead of from a Java field.
     */
    public abstract void setActivationState(@Nonnull String peripheralUuid, @Nonnull InternalActivationState activationState);

    @Nonnull
    public abstract InternalActivationState getActivationState(@Nonnull String peripheralUuid);

    /**
     * The int comes straight from native code, with no scaling or bounds check on the Java side.
     */
    public abstract int getBattery(@Nonnull String peripheralUuid);

    /**
     * Charging and powered states are separate native queries, each returning a primitive boolean
     * for one UUID.
     */
    public abstract boolean getChargingState(@Nonnull String peripheralUuid);

    public abstract boolean getPoweredState(@Nonnull String peripheralUuid);

    /**
     * Like getBattery, this int is returned without interpretation in Java.
     */
    public abstract int getStreamQuality(@Nonnull String peripheralUuid);

    /**
     * Gesture, digit and gesture-segment handlers each use their own registration pair, so a
     * handler must be removed through the unregister method of its own type.
     */
    public abstract void registerGestureHandler( @Nullable InternalGestureHandler handler);

    public abstract void unregisterGestureHandler( @Nullable InternalGestureHandler handler);

    public abstract void registerDigitHandler( @Nullable InternalDigitHandler handler);

    public abstract void unregisterDigitHandler( @Nullable InternalDigitHandler handler);

    public abstract void registerGestureSegmentHandler(@Nullable InternalGestureSegmentHandler handler);

    public abstract void unregisterGestureSegmentHandler(@Nullable InternalGestureSegmentHandler handler);

    /**
     * Precision can be set for one band or for all bands through separate native calls. Neither
     * value is stored in Java, so both getters ask native code each time.
     */
    public abstract void setRequiredGesturePrecisionForBand(@Nonnull String peripheralUuid, @Nonnull InternalRequiredGesturePrecision requiredPrecision);

    public abstract void setRequiredGesturePrecision(@Nonnull InternalRequiredGesturePrecision requiredPrecision);

    @Nonnull
    public abstract InternalRequiredGesturePrecision getRequiredGesturePrecisionForBand(@Nonnull String peripheralUuid);

    @Nonnull
    public abstract InternalRequiredGesturePrecision getRequiredGesturePrecision();

    /**
     * Handedness is stored per UUID on the native side and read back through getHandedness.
     */
    public abstract void setHandedness(@Nonnull String peripheralUuid, @Nonnull InternalHandedness handedness);

    @Nonnull
    public abstract InternalHandedness getHandedness(@Nonnull String peripheralUuid);

    public abstract void registerAirmouseHandler( @Nullable InternalAirmouseHandler handler);

    public abstract void unregisterAirmouseHandler( @Nullable InternalAirmouseHandler handler);

    /**
     * Two start/stop pairs exist, plain and Madgwick, and each stop corresponds by name to its
     * start. getAirmouseActive returns one boolean per UUID without saying which variant is
     * running.
     */
    public abstract void startAirmouse(@Nonnull String peripheralUuid);

    public abstract void startAirmouseMadgwick(@Nonnull String peripheralUuid);

    public abstract void stopAirmouse(@Nonnull String peripheralUuid);

    public abstract void stopAirmouseMadgwick(@Nonnull String peripheralUuid);

    public abstract boolean getAirmouseActive(@Nonnull String peripheralUuid);

    /**
     * The log level has a global form and a per-band form, sent through separate native calls.
     */
    public abstract void setLogLevel(@Nonnull InternalLogLevel logLevel);

    public abstract void setLogLevelForBand(@Nonnull String peripheralUuid, @Nonnull InternalLogLevel logLevel);

    /**
     * File output and log file output are distinct features, each with global and per-band enable
     * and disable methods. directoryPath is not checked in Java, so a missing directory is only
     * seen by the native side.
     */
    public abstract void enableFileOutput(@Nonnull String directoryPath);

    public abstract void enableFileOutputForBand(@Nonnull String peripheralUuid, @Nonnull String directoryPath);

    public abstract void disableFileOutput();

    public abstract void disableFileOutputForBand(@Nonnull String peripheralUuid);

    public abstract void enableLogFileOutput(@Nonnull String directoryPath);

    public abstract void enableLogFileOutputForBand(@Nonnull String peripheralUuid, @Nonnull String directoryPath);

    /**
     * The disable methods take no path, so they do not need the directory given when output was
     * enabled.
     */
    public abstract void disableLogFileOutput();

    public abstract void disableLogFileOutputForBand(@Nonnull String peripheralUuid);

    /**
     * Takes no arguments and returns nothing; whatever it changes happens entirely in native code.
     */
    public abstract void mockDeviceHandler();

    @Nonnull
    public abstract String getVersion();

    /**
     * Holds the handle of one native engine and implements each abstract method with a single JNI
     * call that carries that handle.
     */
    private static final class CppProxy extends InternalEngine
    {
        /**
         * Final and checked non-zero in the constructor, so a proxy addresses the same native
         * object for its whole life.
         */
        private final long nativeRef;
        /**
         * Starts false and becomes true on the first release, whether that comes from an explicit
         * destroy or the finalizer.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting zero ensures no forwarding method below ever passes a zero handle to
            // native code.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet swaps the flag and returns the old value in one atomic step. Even if an
            // explicit destroy and the finalizer run concurrently, only one of them sees false and
            // calls nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Acts as a fallback when no explicit destroy happened; after one, this call does
            // nothing. Timing depends on the garbage collector, so native resources may outlive
            // the last Java reference for a while.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void close()
        {
            // close only forwards; the destroyed flag stays false and nativeRef stays set, so
            // release still depends on _djinni_private_destroy or finalization.
            native_close(this.nativeRef);
        }
        private native void native_close(long _nativeRef);

        @Override
        public void searchSensors(short timeout_ms, InternalSearchCallback searchCallback)
        {
            // Every override below follows this pattern: nativeRef first, then the arguments in
            // declared order, with no validation, conversion or locking in Java.
            native_searchSensors(this.nativeRef, timeout_ms, searchCallback);
        }
        private native void native_searchSensors(long _nativeRef, short timeout_ms, InternalSearchCallback searchCallback);

        @Override
        public void stopSearch()
        {
            native_stopSearch(this.nativeRef);
        }
        private native void native_stopSearch(long _nativeRef);

        @Override
        public void registerEngineHandler( @Nullable InternalEngineHandler handler)
        {
            native_registerEngineHandler(this.nativeRef, handler);
        }
        private native void native_registerEngineHandler(long _nativeRef,  @Nullable InternalEngineHandler handler);

        @Override
        public void unregisterEngineHandler( @Nullable InternalEngineHandler handler)
        {
            native_unregisterEngineHandler(this.nativeRef, handler);
        }
        private native void native_unregisterEngineHandler(long _nativeRef,  @Nullable InternalEngineHandler handler);

        @Override
        public void connect(@Nonnull String peripheralUuid)
        {
            native_connect(this.nativeRef, peripheralUuid);
        }
        private native void native_connect(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public void connectStrongest(InternalSearchCallback connectionCallback)
        {
            // The callback object is passed through as is, so native code calls back into the same
            // Java instance the caller supplied.
            native_connectStrongest(this.nativeRef, connectionCallback);
        }
        private native void native_connectStrongest(long _nativeRef, InternalSearchCallback connectionCallback);

        @Override
        public void disconnect(@Nonnull String peripheralUuid)
        {
            native_disconnect(this.nativeRef, peripheralUuid);
        }
        private native void native_disconnect(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        @Nonnull
        public InternalConnectionState getConnectionState(@Nonnull String peripheralUuid)
        {
            // The enum constant is built by native code and returned directly; Java does not map
            // or cache it.
            return native_getConnectionState(this.nativeRef, peripheralUuid);
        }
        private native InternalConnectionState native_getConnectionState(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        @Nonnull
        public ArrayList<String> getBands()
        {
            // The list returned by native code reaches the caller directly, and later calls make
            // new native requests instead of reusing this one.
            return native_getBands(this.nativeRef);
        }
        private native ArrayList<String> native_getBands(long _nativeRef);

        @Override
        public void registerSensorHandler( @Nullable InternalSensorHandler handler)
        {
            native_registerSensorHandler(this.nativeRef, handler);
        }
        private native void native_registerSensorHandler(long _nativeRef,  @Nullable InternalSensorHandler handler);

        @Override
        public void unregisterSensorHandler( @Nullable InternalSensorHandler handler)
        {
            native_unregisterSensorHandler(this.nativeRef, handler);
        }
        private native void native_unregisterSensorHandler(long _nativeRef,  @Nullable InternalSensorHandler handler);

        @Override
        public void setLed(@Nonnull String peripheralUuid, boolean led1, boolean led2, boolean led3)
        {
            native_setLed(this.nativeRef, peripheralUuid, led1, led2, led3);
        }
        private native void native_setLed(long _nativeRef, @Nonnull String peripheralUuid, boolean led1, boolean led2, boolean led3);

        @Override
        public void setLedPattern(@Nonnull String peripheralUuid, boolean led1, boolean led2, boolean led3, @Nonnull InternalLedPattern ledPattern)
        {
            // The five arguments travel together, so the native side receives the LED flags and
            // the pattern in one request.
            native_setLedPattern(this.nativeRef, peripheralUuid, led1, led2, led3, ledPattern);
        }
        private native void native_setLedPattern(long _nativeRef, @Nonnull String peripheralUuid, boolean led1, boolean led2, boolean led3, @Nonnull InternalLedPattern ledPattern);

        @Override
        public void vibrate(@Nonnull String peripheralUuid, int timeOn_ms)
        {
            native_vibrate(this.nativeRef, peripheralUuid, timeOn_ms);
        }
        private native void native_vibrate(long _nativeRef, @Nonnull String peripheralUuid, int timeOn_ms);

        @Override
        public void setActivationState(@Nonnull String peripheralUuid, @Nonnull InternalActivationState activationState)
        {
            native_setActivationState(this.nativeRef, peripheralUuid, activationState);
        }
        private native void native_setActivationState(long _nativeRef, @Nonnull String peripheralUuid, @Nonnull InternalActivationState activationState);

        @Override
        @Nonnull
        public InternalActivationState getActivationState(@Nonnull String peripheralUuid)
        {
            return native_getActivationState(this.nativeRef, peripheralUuid);
        }
        private native InternalActivationState native_getActivationState(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public int getBattery(@Nonnull String peripheralUuid)
        {
            return native_getBattery(this.nativeRef, peripheralUuid);
        }
        private native int native_getBattery(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public boolean getChargingState(@Nonnull String peripheralUuid)
        {
            return native_getChargingState(this.nativeRef, peripheralUuid);
        }
        private native boolean native_getChargingState(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public boolean getPoweredState(@Nonnull String peripheralUuid)
        {
            return native_getPoweredState(this.nativeRef, peripheralUuid);
        }
        private native boolean native_getPoweredState(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public int getStreamQuality(@Nonnull String peripheralUuid)
        {
            return native_getStreamQuality(this.nativeRef, peripheralUuid);
        }
        private native int native_getStreamQuality(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public void registerGestureHandler( @Nullable InternalGestureHandler handler)
        {
            // Like the other register methods, this passes the handler object itself; Java holds
            // no reference to it afterwards.
            native_registerGestureHandler(this.nativeRef, handler);
        }
        private native void native_registerGestureHandler(long _nativeRef,  @Nullable InternalGestureHandler handler);

        @Override
        public void unregisterGestureHandler( @Nullable InternalGestureHandler handler)
        {
            native_unregisterGestureHandler(this.nativeRef, handler);
        }
        private native void native_unregisterGestureHandler(long _nativeRef,  @Nullable InternalGestureHandler handler);

        @Override
        public void registerDigitHandler( @Nullable InternalDigitHandler handler)
        {
            native_registerDigitHandler(this.nativeRef, handler);
        }
        private native void native_registerDigitHandler(long _nativeRef,  @Nullable InternalDigitHandler handler);

        @Override
        public void unregisterDigitHandler( @Nullable InternalDigitHandler handler)
        {
            native_unregisterDigitHandler(this.nativeRef, handler);
        }
        private native void native_unregisterDigitHandler(long _nativeRef,  @Nullable InternalDigitHandler handler);

        @Override
        public void registerGestureSegmentHandler(@Nullable InternalGestureSegmentHandler handler)
        {
            native_registerGestureSegmentHandler(this.nativeRef, handler);
        }
        private native void native_registerGestureSegmentHandler(long _nativeRef, @Nullable InternalGestureSegmentHandler handler);

        @Override
        public void unregisterGestureSegmentHandler(@Nullable InternalGestureSegmentHandler handler)
        {
            native_unregisterGestureSegmentHandler(this.nativeRef, handler);
        }
        private native void native_unregisterGestureSegmentHandler(long _nativeRef, @Nullable InternalGestureSegmentHandler handler);

        @Override
        public void setRequiredGesturePrecisionForBand(@Nonnull String peripheralUuid, @Nonnull InternalRequiredGesturePrecision requiredPrecision)
        {
            // Writes the per-band value only; the global value set through
            // setRequiredGesturePrecision is a separate native call.
            native_setRequiredGesturePrecisionForBand(this.nativeRef, peripheralUuid, requiredPrecision);
        }
        private native void native_setRequiredGesturePrecisionForBand(long _nativeRef, @Nonnull String peripheralUuid, @Nonnull InternalRequiredGesturePrecision requiredPrecision);

        @Override
        public void setRequiredGesturePrecision(@Nonnull InternalRequiredGesturePrecision requiredPrecision)
        {
            native_setRequiredGesturePrecision(this.nativeRef, requiredPrecision);
        }
        private native void native_setRequiredGesturePrecision(long _nativeRef, @Nonnull InternalRequiredGesturePrecision requiredPrecision);

        @Override
        @Nonnull
        public InternalRequiredGesturePrecision getRequiredGesturePrecisionForBand(@Nonnull String peripheralUuid)
        {
            // Read fresh from native code on each call, so the result reflects any change made
            // since the last read.
            return native_getRequiredGesturePrecisionForBand(this.nativeRef, peripheralUuid);
        }
        private native InternalRequiredGesturePrecision native_getRequiredGesturePrecisionForBand(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        @Nonnull
        public InternalRequiredGesturePrecision getRequiredGesturePrecision()
        {
            return native_getRequiredGesturePrecision(this.nativeRef);
        }
        private native InternalRequiredGesturePrecision native_getRequiredGesturePrecision(long _nativeRef);

        @Override
        public void setHandedness(@Nonnull String peripheralUuid, @Nonnull InternalHandedness handedness)
        {
            native_setHandedness(this.nativeRef, peripheralUuid, handedness);
        }
        private native void native_setHandedness(long _nativeRef, @Nonnull String peripheralUuid, @Nonnull InternalHandedness handedness);

        @Override
        @Nonnull
        public InternalHandedness getHandedness(@Nonnull String peripheralUuid)
        {
            return native_getHandedness(this.nativeRef, peripheralUuid);
        }
        private native InternalHandedness native_getHandedness(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public void registerAirmouseHandler( @Nullable InternalAirmouseHandler handler)
        {
            native_registerAirmouseHandler(this.nativeRef, handler);
        }
        private native void native_registerAirmouseHandler(long _nativeRef,  @Nullable InternalAirmouseHandler handler);

        @Override
        public void unregisterAirmouseHandler( @Nullable InternalAirmouseHandler handler)
        {
            native_unregisterAirmouseHandler(this.nativeRef, handler);
        }
        private native void native_unregisterAirmouseHandler(long _nativeRef,  @Nullable InternalAirmouseHandler handler);

        @Override
        public void startAirmouse(@Nonnull String peripheralUuid)
        {
            native_startAirmouse(this.nativeRef, peripheralUuid);
        }
        private native void native_startAirmouse(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public void startAirmouseMadgwick(@Nonnull String peripheralUuid)
        {
            // The Madgwick variant has its own native entry point, separate from startAirmouse.
            native_startAirmouseMadgwick(this.nativeRef, peripheralUuid);
        }
        private native void native_startAirmouseMadgwick(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public void stopAirmouse(@Nonnull String peripheralUuid)
        {
            native_stopAirmouse(this.nativeRef, peripheralUuid);
        }
        private native void native_stopAirmouse(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public void stopAirmouseMadgwick(@Nonnull String peripheralUuid)
        {
            native_stopAirmouseMadgwick(this.nativeRef, peripheralUuid);
        }
        private native void native_stopAirmouseMadgwick(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public boolean getAirmouseActive(@Nonnull String peripheralUuid)
        {
            // A primitive boolean, so native code must always supply a value; there is no null or
            // unknown state on the Java side.
            return native_getAirmouseActive(this.nativeRef, peripheralUuid);
        }
        private native boolean native_getAirmouseActive(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public void setLogLevel(@Nonnull InternalLogLevel logLevel)
        {
            native_setLogLevel(this.nativeRef, logLevel);
        }
        private native void native_setLogLevel(long _nativeRef, @Nonnull InternalLogLevel logLevel);

        @Override
        public void setLogLevelForBand(@Nonnull String peripheralUuid, @Nonnull InternalLogLevel logLevel)
        {
            native_setLogLevelForBand(this.nativeRef, peripheralUuid, logLevel);
        }
        private native void native_setLogLevelForBand(long _nativeRef, @Nonnull String peripheralUuid, @Nonnull InternalLogLevel logLevel);

        @Override
        public void enableFileOutput(@Nonnull String directoryPath)
        {
            // The path string is handed over unchanged; relative paths are interpreted by native
            // code, not resolved in Java.
            native_enableFileOutput(this.nativeRef, directoryPath);
        }
        private native void native_enableFileOutput(long _nativeRef, @Nonnull String directoryPath);

        @Override
        public void enableFileOutputForBand(@Nonnull String peripheralUuid, @Nonnull String directoryPath)
        {
            native_enableFileOutputForBand(this.nativeRef, peripheralUuid, directoryPath);
        }
        private native void native_enableFileOutputForBand(long _nativeRef, @Nonnull String peripheralUuid, @Nonnull String directoryPath);

        @Override
        public void disableFileOutput()
        {
            native_disableFileOutput(this.nativeRef);
        }
        private native void native_disableFileOutput(long _nativeRef);

        @Override
        public void disableFileOutputForBand(@Nonnull String peripheralUuid)
        {
            native_disableFileOutputForBand(this.nativeRef, peripheralUuid);
        }
        private native void native_disableFileOutputForBand(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public void enableLogFileOutput(@Nonnull String directoryPath)
        {
            native_enableLogFileOutput(this.nativeRef, directoryPath);
        }
        private native void native_enableLogFileOutput(long _nativeRef, @Nonnull String directoryPath);

        @Override
        public void enableLogFileOutputForBand(@Nonnull String peripheralUuid, @Nonnull String directoryPath)
        {
            native_enableLogFileOutputForBand(this.nativeRef, peripheralUuid, directoryPath);
        }
        private native void native_enableLogFileOutputForBand(long _nativeRef, @Nonnull String peripheralUuid, @Nonnull String directoryPath);

        @Override
        public void disableLogFileOutput()
        {
            native_disableLogFileOutput(this.nativeRef);
        }
        private native void native_disableLogFileOutput(long _nativeRef);

        @Override
        public void disableLogFileOutputForBand(@Nonnull String peripheralUuid)
        {
            // Only the UUID is sent; the directory chosen earlier for this band is not needed to
            // turn output off.
            native_disableLogFileOutputForBand(this.nativeRef, peripheralUuid);
        }
        private native void native_disableLogFileOutputForBand(long _nativeRef, @Nonnull String peripheralUuid);

        @Override
        public void mockDeviceHandler()
        {
            native_mockDeviceHandler(this.nativeRef);
        }
        private native void native_mockDeviceHandler(long _nativeRef);

        @Override
        @Nonnull
        public String getVersion()
        {
            // Returned as produced natively; no version string is stored or formatted in Java.
            return native_getVersion(this.nativeRef);
        }
        private native String native_getVersion(long _nativeRef);

        /**
         * Native factory behind InternalEngine.create; its result is typed as the abstract
         * InternalEngine and may be null.
         */
        @Nullable
        public static native InternalEngine create(@Nullable InternalResourceManager resourceManager,
                                                   @Nullable InternalBleManager bleManager,
                                                   @Nullable InternalPlatformThreads platformThreads,
                                                   @Nullable InternalEngineOptions engineOptions);
    }
}
