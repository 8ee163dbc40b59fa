package de.galvodor.gesture;

/**
 * STAND-IN for the native engine's options (see stubs/native): it keeps the remote engine's
 * ports and address that {@link EngineOptions#useRemoteEngine} sets; the other options have no
 * effect on the stand-in engine.
 */
class StandInEngineOptions extends InternalEngineOptions {
    private int rpcPort;
    private int pubPort;
    private String ip = "";

    @Override
    public InternalEngineOptions setRPCAndPublicationPort(int rpcPort, int pubPort) {
        this.rpcPort = rpcPort;
        this.pubPort = pubPort;
        return this;
    }

    @Override
    public InternalEngineOptions setRPCAndPublicationPortAndIp(int rpcPort, int pubPort, String ip) {
        this.ip = ip;
        return setRPCAndPublicationPort(rpcPort, pubPort);
    }

    @Override public InternalEngineOptions setLocalhostOnly(boolean local) { return this; }
    @Override public InternalEngineOptions setPublicDatastream(int port) { return this; }
    @Override public InternalEngineOptions publishLogsOnNetwork(int port) { return this; }
    @Override public int getPubPort() { return pubPort; }
    @Override public int getRpcPort() { return rpcPort; }
    @Override public String getIp() { return ip; }
    @Override public int getDatastreamPort() { return 0; }
    @Override public int getLogPort() { return 0; }
    @Override public boolean localhostOnly() { return true; }
    @Override public boolean fixedPorts() { return rpcPort != 0 || pubPort != 0; }
    @Override public InternalEngineOptions setDebug(boolean enable) { return this; }
    @Override public boolean getDebug() { return false; }
    @Override public InternalEngineOptions activateExperimentalFeatures(boolean enable) { return this; }
    @Override public boolean getExperimental() { return false; }
    @Override public InternalEngineOptions activateInternalFeatures(boolean enable) { return this; }
    @Override public boolean getInternal() { return false; }
    @Override public InternalEngineOptions useBglib(boolean use) { return this; }
    @Override public boolean getBglib() { return false; }
}
