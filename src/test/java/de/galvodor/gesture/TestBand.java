package de.galvodor.gesture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import de.galvodor.gesture.multi.OnConnectionStateChangeListener;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A band played through Robolectric's Bluetooth shadows: it is found by scans, answers
 * connectGatt with the stand-in engine's service, and sends events as notifications.
 */
public class TestBand {
    /**
     * Only the address is public; tests pass it to the engine to name this band.
     */
    public final String address;
    private final int rssi;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic events;
    private final BluetoothGattCharacteristic commands;
    private final BluetoothGattCharacteristic battery;

    /**
     * Builds the service the engine looks for, then calls accept(), so a new band answers the
     * first connectGatt with no further setup.
     */
    public TestBand(String address, int rssi, int batteryLevel) {
        this.address = address;
        this.rssi = rssi;
        device = adapter().getRemoteDevice(address);
        service = new BluetoothGattService(UUID.fromString(StandInEngine.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        events = new BluetoothGattCharacteristic(UUID.fromString(StandInEngine.EVENTS),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        events.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        commands = new BluetoothGattCharacteristic(UUID.fromString(StandInEngine.COMMANDS),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        battery = new BluetoothGattCharacteristic(UUID.fromString(StandInEngine.BATTERY),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The level is stored as one byte: 73 reads back as 73, and values above 127 wrap to
        // negative.
        battery.setValue(new byte[]{(byte) batteryLevel});
        service.addCharacteristic(events);
        service.addCharacteristic(commands);
        service.addCharacteristic(battery);
        accept();
    }

    /** Bluetooth on, location on and the fine location permission granted. */
    public static void grantAll() {
        Context context = RuntimeEnvironment.getApplication();
        // Both ways of reaching the adapter are enabled, so whichever one the code uses reports
        // Bluetooth on.
        shadowOf(adapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Whether a Bluetooth LE scan is running. */
    public static boolean searching() {
        // True while any scan callback is registered with the shadow scanner.
        return !shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while the Bluetooth threads work. */
    public static void await(BooleanSupplier condition) {
        // Ten seconds of wall time, polled every 5 ms. Each round runs the main looper first, so
        // posted callbacks can make the condition true.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Checked once more after the deadline, so a condition met at the very end still passes.
        // Otherwise the test fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Plays a band that accepts the connection the engine makes to it. */
    public static TestBand connect(Engine engine, String address, int batteryLevel) {
        // The band is made before connect, so its interceptor is in place when connectGatt is
        // called. -50 dBm only matters to scans, and none runs here.
        TestBand band = new TestBand(address, -50, batteryLevel);
        awaitConnected(engine, address, () -> engine.connect(address));
        return band;
    }

    /**
     * Runs the action, then the main looper until the band's CONNECTED has reached the listeners
     * registered before: the engine tells them before this one, registered last.
     */
    public static void awaitConnected(Engine engine, String address, Runnable action) {
        boolean[] told = new boolean[1];
        // |= keeps told set once CONNECTED was seen, even if later states follow.
        OnConnectionStateChangeListener listener = (band, state, reason) ->
                told[0] |= band.equals(address) && state == ConnectionState.CONNECTED;
        // Registered before the action runs, so a CONNECTED delivered during it is not missed.
        engine.registerOnConnectionStateChangeListener(listener);
        action.run();
        await(() -> told[0]);
        engine.unregisterOnConnectionStateChangeListener(listener);
    }

    /** Makes the band visible to the next scan. */
    public TestBand advertise() {
        // The scan record is null and the timestamp is 0. Only the device and rssi matter to the
        // scans.
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        return this;
    }

    /** The band accepts the next connection. */
    public TestBand accept() {
        // Replaces any hold(): answer() handles the next connectGatt on this device.
        shadowOf(device).setGattConnectionInterceptor(this::answer);
        return this;
    }

    /**
     * The service and the events notification are set up before notifyConnection, so discovery
     * after the connection finds them.
     */
    private void answer(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(events);
        shadow.notifyConnection(address);
    }

    /** The band leaves the next connection waiting until {@link #release()}. */
    public TestBand hold() {
        // No answer is given, so the connection stays pending until release() or refuse().
        shadowOf(device).setGattConnectionInterceptor(gatt -> { });
        return this;
    }

    public void release() {
        // Answers the latest connection attempt, the one hold() left open.
        answer(gatt());
    }

    /** The band refuses the connection it holds. */
    public void refuse() {
        BluetoothGatt gatt = gatt();
        // Calls the engine's callback directly with GATT_FAILURE and DISCONNECTED.
        shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Each connectGatt adds a BluetoothGatt, so the last one is the current attempt. With none
     * yet, get throws.
     */
    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    public boolean connected() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The empty check comes first because gatt() would throw on an empty list.
        return !gatts.isEmpty() && shadowOf(gatt()).isConnected();
    }

    /** Sends one event in the stand-in engine's format. */
    public void send(byte... event) {
        BluetoothGatt gatt = gatt();
        // Goes straight to the engine's callback on the latest connection.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, events, event);
    }

    public void sendMove(float x, float y, float z, int palmDirection) {
        // 14 bytes: type 6, three little-endian floats (12 bytes) and one palm-direction byte.
        send(ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 6).putFloat(x).putFloat(y).putFloat(z).put((byte) palmDirection).array());
    }

    /** The last command the band received, or null. */
    public byte[] lastCommand() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }
}
