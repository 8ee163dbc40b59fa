package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * The EngineOptions class encapsulates all advanced settings for configuring the
 * Galvodor Gesture Engine Instance.
 */
public class EngineOptions {
    static {
        // The native library has to be loaded before InternalEngineOptions can be created.
        SDK.loadLibrary();
    }

    InternalEngineOptions underlying;

    public EngineOptions() {
        this(createOptions());
    }


    /**
     * makes the SDK operate against the specified remote engine
     *
     * @param remoteEngineIP ip address on which engine is running
     * @param remoteEnginePublicationPort publication port to connect
     * @param remoteEngineRpcPort rpc port to talk to.
     * @return this
     */
    public EngineOptions useRemoteEngine(String remoteEngineIP, int remoteEnginePublicationPort, int remoteEngineRpcPort) {
        // Note the argument order: the RPC port comes before the publication port here, the
        // reverse of this method's own parameters.
        underlying.setRPCAndPublicationPortAndIp(remoteEngineRpcPort, remoteEnginePublicationPort, remoteEngineIP);
        return this;
    }

    EngineOptions(@Nonnull final InternalEngineOptions options) {
        underlying = options;
    }

    private static InternalEngineOptions createOptions() {
            return InternalEngineOptions.create();
    }
}
