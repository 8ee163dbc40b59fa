package de.galvodor.gesture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the maker's native gesture engine (see stubs/native), which can't be had. It
 * recognises nothing: the band sends its events ready-made, and the stand-in does the engine's
 * bookkeeping through the managers the app hands it, running blocking Bluetooth calls on threads
 * of the given {@link InternalPlatformThreads}. Activation and handedness are reported to the
 * sensor handlers when they change.
 * <p>
 * The band's GATT service {@link #SERVICE} holds:
 * <ul>
 * <li>{@link #EVENTS}: notifications, the first byte the kind of event:
 * 1 gesture [1, InternalGesture ordinal]; 2 button [2, 1 down or 0 up];
 * 3 battery [3, level 0..100, flags: bit 0 charging, bit 1 powered];
 * 4 stream quality [4, quality as signed byte, negative when unavailable];
 * 5 activation [5, 1 active or 0 inactive];
 * 6 airmouse move [6, x, y, z as little-endian floats, InternalAirmousePalmDirection ordinal];
 * 7 airmouse click [7].</li>
 * <li>{@link #COMMANDS}: writes, LED [0x10, red, green, blue] (1 on, 0 off) and vibration
 * [0x11, duration in milliseconds as little-endian int].</li>
 * <li>{@link #BATTERY}: read, the battery level in percent in its first byte.</li>
 * </ul>
 */
class StandInEngine extends InternalEngine {
    static final String SERVICE = "8f1d0000-5a4e-4c6b-9d2e-3b7a1c0e9f10";
    static final String EVENTS = "8f1d0001-5a4e-4c6b-9d2e-3b7a1c0e9f10";
    static final String COMMANDS = "8f1d0002-5a4e-4c6b-9d2e-3b7a1c0e9f10";
    static final String BATTERY = "00002a19-0000-1000-8000-00805f9b34fb";
    /** How long connectStrongest searches before it connects the strongest band found. */
    static final short STRONGEST_SEARCH_MS = 3000;

    private static final class Band {
        InternalConnectionState state = InternalConnectionState.CONNECTING;
        InternalActivationState activation = InternalActivationState.INACTIVE;
        InternalHandedness handedness = InternalHandedness.RIGHT_HANDED;
        InternalRequiredGesturePrecision precision;
        int battery;
        boolean charging;
        boolean powered;
        int quality;
        boolean airmouse;
        /** Completed once a disconnect has closed the band's connection. */
        final CompletableFuture<Void> closed = new CompletableFuture<>();
    }

    final InternalResourceManager resourceManager;
    private final InternalBleManager ble;
    private final InternalPlatformThreads threads;
    private final Map<String, Band> bands = new LinkedHashMap<>();
    private InternalRequiredGesturePrecision precision = InternalRequiredGesturePrecision.PRECISION_MEDIUM;
    /** The running search of connectStrongest; stopSearch cancels its connect. */
    private volatile InternalSearchCallback strongestSearch;

    private final List<InternalEngineHandler> engineHandlers = new CopyOnWriteArrayList<>();
    private final List<InternalSensorHandler> sensorHandlers = new CopyOnWriteArrayList<>();
    private final List<InternalGestureHandler> gestureHandlers = new CopyOnWriteArrayList<>();
    private final List<InternalAirmouseHandler> airmouseHandlers = new CopyOnWriteArrayList<>();

    StandInEngine(InternalResourceManager resourceManager, InternalBleManager ble,
                  InternalPlatformThreads threads, InternalEngineOptions options) {
        this.resourceManager = resourceManager;
        this.ble = ble;
        this.threads = threads;
    }

    private void run(String name, Runnable work) {
        threads.createThread(name, new InternalThreadFunc() {
            @Override
            public void run() {
                work.run();
            }
        });
    }

    private Band band(String address) {
        synchronized (bands) {
            return bands.get(address);
        }
    }

    private void report(String address, Band band, InternalConnectionState state, InternalConnectionReason reason) {
        synchronized (bands) {
            // A band that was disconnected or connected again meanwhile gets no further reports.
            if (bands.get(address) != band) return;
            if (state == InternalConnectionState.DISCONNECTED) bands.remove(address);
            band.state = state;
        }
        for (InternalEngineHandler handler : engineHandlers) {
            handler.onConnectionStateChanged(address, state, reason);
        }
    }

    @Override
    public void close() {
        ble.stopScan();
        engineHandlers.clear();
        sensorHandlers.clear();
        gestureHandlers.clear();
        airmouseHandlers.clear();
    }

    @Override
    public void searchSensors(short timeout_ms, InternalSearchCallback searchCallback) {
        ble.scan(timeout_ms, searchCallback);
    }

    @Override
    public void stopSearch() {
        strongestSearch = null;
        ble.stopScan();
    }

    @Override
    public void connect(String address) {
        Band known;
        Band connecting = new Band();
        synchronized (bands) {
            known = bands.get(address);
            if (known != null && known.state != InternalConnectionState.DISCONNECTING) {
                return;
            }
            bands.put(address, connecting);
        }
        report(address, connecting, InternalConnectionState.CONNECTING, InternalConnectionReason.PENDING);
        run("connect " + address, () -> {
            // A band connected again while it disconnects waits for that disconnect first.
            if (known != null) known.closed.join();
            if (!ble.connect(address)) {
                report(address, connecting, InternalConnectionState.DISCONNECTED, InternalConnectionReason.CONNECTION_FAILED);
            } else if (!ble.enableNotifications(address, EVENTS, new EventCallback(address))) {
                ble.disconnect(address);
                report(address, connecting, InternalConnectionState.DISCONNECTED, InternalConnectionReason.BOARD_SETUP_FAILED);
            } else {
                byte[] battery = ble.readChar(address, BATTERY);
                if (battery.length > 0) {
                    connecting.battery = battery[0] & 0xff;
                }
                report(address, connecting, InternalConnectionState.CONNECTED, InternalConnectionReason.SUCCESS);
            }
        });
    }

    @Override
    public void connectStrongest(InternalSearchCallback callback) {
        Map<String, Short> found = new HashMap<>();
        strongestSearch = new InternalSearchCallback() {
            @Override
            public void onSensorFound(InternalSearchResult result) {
                found.put(result.getMacaddress(), result.getRssi());
                if (callback != null) callback.onSensorFound(result);
            }

            @Override
            public void onSearchStarted() {
                if (callback != null) callback.onSearchStarted();
            }

            @Override
            public void onSearchStopped() {
                if (callback != null) callback.onSearchStopped();
                if (strongestSearch == this) {
                    found.entrySet().stream().max(Map.Entry.comparingByValue())
                            .ifPresent(strongest -> connect(strongest.getKey()));
                }
            }
        };
        ble.scan(STRONGEST_SEARCH_MS, strongestSearch);
    }

    @Override
    public void disconnect(String address) {
        Band band = band(address);
        if (band == null || band.state == InternalConnectionState.DISCONNECTING) {
            return;
        }
        report(address, band, InternalConnectionState.DISCONNECTING, InternalConnectionReason.PENDING);
        run("disconnect " + address, () -> {
            ble.disconnect(address);
            band.closed.complete(null);
            report(address, band, InternalConnectionState.DISCONNECTED, InternalConnectionReason.SUCCESS);
        });
    }

    @Override
    public InternalConnectionState getConnectionState(String address) {
        Band band = band(address);
        return band == null ? InternalConnectionState.DISCONNECTED : band.state;
    }

    @Override
    public ArrayList<String> getBands() {
        synchronized (bands) {
            return new ArrayList<>(bands.keySet());
        }
    }

    private void command(String address, byte[] value) {
        run("write " + address, () -> ble.writeChar(address, COMMANDS, value, true));
    }

    @Override
    public void setLed(String address, boolean led1, boolean led2, boolean led3) {
        command(address, new byte[]{0x10, (byte) (led1 ? 1 : 0), (byte) (led2 ? 1 : 0), (byte) (led3 ? 1 : 0)});
    }

    @Override
    public void setLedPattern(String address, boolean led1, boolean led2, boolean led3, InternalLedPattern ledPattern) {
        setLed(address, led1, led2, led3);
    }

    @Override
    public void vibrate(String address, int timeOn_ms) {
        command(address, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x11).putInt(timeOn_ms).array());
    }

    @Override
    public void setActivationState(String address, InternalActivationState activationState) {
        Band band = band(address);
        if (band == null || band.activation == activationState) return;
        band.activation = activationState;
        for (InternalSensorHandler handler : sensorHandlers) {
            handler.onActivationStateChanged(address, activationState);
        }
    }

    @Override
    public InternalActivationState getActivationState(String address) {
        Band band = band(address);
        return band == null ? InternalActivationState.INACTIVE : band.activation;
    }

    @Override
    public int getBattery(String address) {
        Band band = band(address);
        return band == null ? 0 : band.battery;
    }

    @Override
    public boolean getChargingState(String address) {
        Band band = band(address);
        return band != null && band.charging;
    }

    @Override
    public boolean getPoweredState(String address) {
        Band band = band(address);
        return band != null && band.powered;
    }

    @Override
    public int getStreamQuality(String address) {
        Band band = band(address);
        return band == null ? 0 : band.quality;
    }

    @Override
    public void setHandedness(String address, InternalHandedness handedness) {
        Band band = band(address);
        if (band == null || band.handedness == handedness) return;
        band.handedness = handedness;
        for (InternalSensorHandler handler : sensorHandlers) {
            handler.onHandednessChanged(address, handedness);
        }
    }

    @Override
    public InternalHandedness getHandedness(String address) {
        Band band = band(address);
        return band == null ? InternalHandedness.RIGHT_HANDED : band.handedness;
    }

    @Override
    public void setRequiredGesturePrecisionForBand(String address, InternalRequiredGesturePrecision requiredPrecision) {
        Band band = band(address);
        if (band != null) band.precision = requiredPrecision;
    }

    @Override
    public void setRequiredGesturePrecision(InternalRequiredGesturePrecision requiredPrecision) {
        precision = requiredPrecision;
        synchronized (bands) {
            for (Band band : bands.values()) band.precision = null;
        }
    }

    @Override
    public InternalRequiredGesturePrecision getRequiredGesturePrecisionForBand(String address) {
        Band band = band(address);
        return band == null || band.precision == null ? precision : band.precision;
    }

    @Override
    public InternalRequiredGesturePrecision getRequiredGesturePrecision() {
        return precision;
    }

    private void setAirmouse(String address, boolean active) {
        Band band = band(address);
        if (band != null) band.airmouse = active;
    }

    @Override public void startAirmouse(String address) { setAirmouse(address, true); }
    @Override public void startAirmouseMadgwick(String address) { setAirmouse(address, true); }
    @Override public void stopAirmouse(String address) { setAirmouse(address, false); }
    @Override public void stopAirmouseMadgwick(String address) { setAirmouse(address, false); }

    @Override
    public boolean getAirmouseActive(String address) {
        Band band = band(address);
        return band != null && band.airmouse;
    }

    private static <T> void add(List<T> handlers, T handler) {
        if (handler != null && !handlers.contains(handler)) handlers.add(handler);
    }

    @Override public void registerEngineHandler(InternalEngineHandler handler) { add(engineHandlers, handler); }
    @Override public void unregisterEngineHandler(InternalEngineHandler handler) { engineHandlers.remove(handler); }
    @Override public void registerSensorHandler(InternalSensorHandler handler) { add(sensorHandlers, handler); }
    @Override public void unregisterSensorHandler(InternalSensorHandler handler) { sensorHandlers.remove(handler); }
    @Override public void registerGestureHandler(InternalGestureHandler handler) { add(gestureHandlers, handler); }
    @Override public void unregisterGestureHandler(InternalGestureHandler handler) { gestureHandlers.remove(handler); }
    @Override public void registerAirmouseHandler(InternalAirmouseHandler handler) { add(airmouseHandlers, handler); }
    @Override public void unregisterAirmouseHandler(InternalAirmouseHandler handler) { airmouseHandlers.remove(handler); }

    // The stand-in recognises no digits or gesture segments and writes no files or logs.
    @Override public void registerDigitHandler(InternalDigitHandler handler) { }
    @Override public void unregisterDigitHandler(InternalDigitHandler handler) { }
    @Override public void registerGestureSegmentHandler(InternalGestureSegmentHandler handler) { }
    @Override public void unregisterGestureSegmentHandler(InternalGestureSegmentHandler handler) { }
    @Override public void setLogLevel(InternalLogLevel logLevel) { }
    @Override public void setLogLevelForBand(String address, InternalLogLevel logLevel) { }
    @Override public void enableFileOutput(String directoryPath) { }
    @Override public void enableFileOutputForBand(String address, String directoryPath) { }
    @Override public void disableFileOutput() { }
    @Override public void disableFileOutputForBand(String address) { }
    @Override public void enableLogFileOutput(String directoryPath) { }
    @Override public void enableLogFileOutputForBand(String address, String directoryPath) { }
    @Override public void disableLogFileOutput() { }
    @Override public void disableLogFileOutputForBand(String address) { }
    @Override public void mockDeviceHandler() { }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    /** Hands each event the band notifies to the matching handlers. */
    private final class EventCallback extends InternalNotificationCallback {
        private final String address;

        EventCallback(String address) {
            this.address = address;
        }

        @Override
        public void notificationReceived(byte[] data) {
            Band band = band(address);
            if (band == null || data.length == 0) return;
            switch (data[0]) {
                case 1:
                    if (band.activation == InternalActivationState.ACTIVE) {
                        for (InternalGestureHandler handler : gestureHandlers) {
                            handler.onGesture(address, InternalGesture.values()[data[1]]);
                        }
                    }
                    break;
                case 2:
                    for (InternalSensorHandler handler : sensorHandlers) {
                        handler.onButtonPressed(address, data[1] != 0);
                    }
                    break;
                case 3:
                    band.battery = data[1] & 0xff;
                    band.charging = (data[2] & 1) != 0;
                    band.powered = (data[2] & 2) != 0;
                    for (InternalSensorHandler handler : sensorHandlers) {
                        handler.onBatteryChanged(address, band.battery, band.charging, band.powered);
                    }
                    break;
                case 4:
                    band.quality = data[1];
                    for (InternalSensorHandler handler : sensorHandlers) {
                        handler.onStreamQualityChanged(address, band.quality);
                    }
                    break;
                case 5:
                    setActivationState(address, data[1] != 0 ? InternalActivationState.ACTIVE : InternalActivationState.INACTIVE);
                    break;
                case 6:
                    if (band.airmouse) {
                        ByteBuffer move = ByteBuffer.wrap(data, 1, 13).order(ByteOrder.LITTLE_ENDIAN);
                        float x = move.getFloat(), y = move.getFloat(), z = move.getFloat();
                        InternalAirmousePalmDirection direction = InternalAirmousePalmDirection.values()[move.get()];
                        for (InternalAirmouseHandler handler : airmouseHandlers) {
                            handler.onMove(address, x, y, z, direction);
                        }
                    }
                    break;
                case 7:
                    if (band.airmouse) {
                        for (InternalAirmouseHandler handler : airmouseHandlers) {
                            handler.onClick(address);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
