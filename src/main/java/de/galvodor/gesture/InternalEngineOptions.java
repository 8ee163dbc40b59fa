package de.galvodor.gesture;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal DJINNI engine options.
 */
abstract class InternalEngineOptions {
    /**
     * Create new option object
     * @return options
     */
    @Nullable
    public static InternalEngineOptions create() {
        // Declared nullable, so check the result before chaining setters on it.
        return CppProxy.create();
    }

    /**
     * Set network ports for embedded ROS core.
     *
     * @param rpcPort ROS master XMLRPC port
     * @param pubPort ROS master Publication port
     *
     */
    @Nullable public abstract InternalEngineOptions setRPCAndPublicationPort(int rpcPort, int pubPort);

    /**
     * Set network ports and ip for embedded ROS core.
     *
     * @param rpcPort ROS master XMLRPC port
     * @param pubPort ROS master Publication port
     * @param ip the ip to use for ROS master
     *
     */
    @Nullable public abstract InternalEngineOptions setRPCAndPublicationPortAndIp(int rpcPort, int pubPort, @Nonnull String ip);

    /**
     * Configure network setup for embedded ROS.
     * If true, ROS network connections are restricted to localhost.
     *
     * @param local set true to enforce ROS network is local only
     */
    @Nullable public abstract InternalEngineOptions setLocalhostOnly(boolean local);

    /**
     * Specify port to use for publishing datastreams of connected sensors.
     *
     * @param port network port
     */
    @Nullable public abstract InternalEngineOptions setPublicDatastream(int port);

    /**
     * Publish SDK logs on an additional network port.
     * @param port network port
     */
    @Nullable public abstract InternalEngineOptions publishLogsOnNetwork(int port);

    /**
     * Get configured ROS publication port
     *
     * @return configured ROS publication port
     */
    public abstract int getPubPort();

    /**
     * Get configured ROS XMLRPC port
     *
     * @return configured ROS XMLRPC port
     */
    public abstract int getRpcPort();

    /**
     * Get configured ip
     */
    @Nonnull public abstract String getIp();

    /**
     * Get port for sensor datastreams.
     */
    public abstract int getDatastreamPort();

    /**
     * Get port for SDK logstream.
     */
    public abstract int getLogPort();

    /**
     * Get network binding for ROS. See {@link #setLocalhostOnly(boolean)}
     */
    public abstract boolean localhostOnly();

    /**
     * Are the rpc and pub port explicitly set
     * @return true if set
     */
    public abstract boolean fixedPorts();

    /**
     * Activate debug mode.
     *
     * @param enable set to true to enable debug mode
     */
    public abstract @Nullable InternalEngineOptions setDebug(boolean enable);

    /**
     * Is the debug mode enabled
     *
     * @return true if enabled
     */
    public abstract boolean getDebug();

    /**
     * Activate experimental features.
     *
     * @param enable set to true to enable experimental features
     */
    public abstract @Nullable InternalEngineOptions activateExperimentalFeatures(boolean enable);

    /**
     * Are experimental features enabled
     *
     * @return true if enabled
     */
    public abstract boolean getExperimental();

    /**
     * Activate internal features
     *
     * @return the self for cascading
     */
    public abstract @Nullable InternalEngineOptions activateInternalFeatures(boolean enable);

    /**
     * Are internal features enabled
     *
     * @return true if enabled
     */
    public abstract boolean getInternal();

    /**
     * Enable usage of bglib
     *
     * @return the self for cascading
     */
    public abstract @Nullable InternalEngineOptions useBglib(boolean use);

    /**
     * Is usage of bglib enabled
     *
     * @return true if enabled
     */
    public abstract boolean getBglib();

    /**
     * Proxy forwarding all calls to the native implementation.
     */
    private static final class CppProxy extends InternalEngineOptions {
        /**
         * Guards the native handle so it is released exactly once, even if an explicit destroy and
         * finalization both run or race on different threads.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        /**
         * Handle to the native object. Every forwarded call passes it back, and it never changes
         * for the life of the proxy.
         */
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            // A zero handle would make every later native call act on no object, so construction
            // fails at once instead.
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }
            // No Java code here calls this private constructor, so proxies are created from native
            // code.
            this.nativeRef = nativeRef;
        }

        /**
         * getAndSet makes release idempotent: only the first caller sees false and calls
         * nativeDestroy, and later calls do nothing. Other methods do not check the flag, so none
         * may be called after this.
         */
        public void _djinni_private_destroy() {
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(nativeRef);
            }
        }

        /**
         * Fallback release when _djinni_private_destroy was never called; the flag keeps it from
         * freeing the handle twice.
         */
        @Override
        protected void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        /**
         * Setters return an options object from the native side so calls can be chained. The
         * return is declared nullable, so check it before chaining further.
         */
        @Override
        public InternalEngineOptions setRPCAndPublicationPort(int rpcPort, int pubPort) {
            return native_setRPCAndPublicationPort(nativeRef, rpcPort, pubPort);
        }

        @Override
        public InternalEngineOptions setRPCAndPublicationPortAndIp(int rpcPort, int pubPort, String ip) {
            // The ip string is forwarded unchanged; it is not parsed or validated on the Java
            // side.
            return native_setRPCAndPublicationPortAndIp(nativeRef, rpcPort, pubPort, ip);
        }

        @Override
        public InternalEngineOptions setLocalhostOnly(boolean local) {
            return native_setLocalhostOnly(nativeRef, local);
        }

        @Override
        public InternalEngineOptions setPublicDatastream(int port) {
            return native_setPublicDatastream(nativeRef, port);
        }

        @Override
        public InternalEngineOptions publishLogsOnNetwork(int port) {
            return native_publishLogsOnNetwork(nativeRef, port);
        }

        @Override
        public int getPubPort() {
            return native_getPubPort(nativeRef);
        }

        @Override
        public int getRpcPort() {
            return native_getRpcPort(nativeRef);
        }

        @Override
        public String getIp() {
            return native_getIp(nativeRef);
        }

        @Override
        public int getDatastreamPort() {
            return native_getDatastreamPort(nativeRef);
        }

        @Override
        public int getLogPort() {
            return native_getLogPort(nativeRef);
        }

        @Override
        public boolean localhostOnly() {
            return native_localhostOnly(nativeRef);
        }

        @Override
        public boolean fixedPorts() {
            // True only after ports were set through one of the setRPCAndPublicationPort setters,
            // per the base declaration.
            return native_fixedPorts(nativeRef);
        }

        @Override
        public InternalEngineOptions setDebug(boolean enable) {
            return native_setDebug(nativeRef, enable);
        }

        @Override
        public boolean getDebug() {
            return native_getDebug(nativeRef);
        }

        @Override
        public InternalEngineOptions activateExperimentalFeatures(boolean enable) {
            return native_activateExperimentalFeatures(nativeRef, enable);
        }

        @Override
        public boolean getExperimental() {
            return native_getExperimental(nativeRef);
        }

        @Override
        public InternalEngineOptions activateInternalFeatures(boolean enable) {
            return native_activateInternalFeatures(nativeRef, enable);
        }

        @Override
        public boolean getInternal() {
            return native_getInternal(nativeRef);
        }

        @Override
        public InternalEngineOptions useBglib(boolean use) {
            return native_useBglib(nativeRef, use);
        }

        @Override
        public boolean getBglib() {
            return native_getBglib(nativeRef);
        }

        /**
         * Backs InternalEngineOptions.create. Declared nullable, so the outer factory passes a
         * possible null on unchanged.
         */
        @Nullable
        public static native InternalEngineOptions create();

        /**
         * Like every native_ method here, it takes the handle as a parameter rather than reading
         * the field.
         */
        private native void nativeDestroy(long nativeRef);

        private native InternalEngineOptions native_activateExperimentalFeatures(long nativeRef, boolean enable);

        private native InternalEngineOptions native_activateInternalFeatures(long nativeRef, boolean enable);

        private native boolean native_fixedPorts(long nativeRef);

        private native boolean native_getBglib(long nativeRef);

        private native int native_getDatastreamPort(long nativeRef);

        private native boolean native_getDebug(long nativeRef);

        private native boolean native_getExperimental(long nativeRef);

        private native boolean native_getInternal(long nativeRef);

        private native String native_getIp(long nativeRef);

        private native int native_getLogPort(long nativeRef);

        private native int native_getPubPort(long nativeRef);

        private native int native_getRpcPort(long nativeRef);

        private native boolean native_localhostOnly(long nativeRef);

        private native InternalEngineOptions native_publishLogsOnNetwork(long nativeRef, int port);

        private native InternalEngineOptions native_setDebug(long nativeRef, boolean enable);

        private native InternalEngineOptions native_setLocalhostOnly(long nativeRef, boolean local);

        private native InternalEngineOptions native_setPublicDatastream(long nativeRef, int port);

        private native InternalEngineOptions native_setRPCAndPublicationPort(long nativeRef, int rpcPort, int pubPort);

        private native InternalEngineOptions native_setRPCAndPublicationPortAndIp(long nativeRef, int rpcPort, int pubPort, String ip);

        private native InternalEngineOptions native_useBglib(long nativeRef, boolean use);
    }
}
