/*
 * Exercises the Application's engine under Robolectric against TestBand devices. It covers single-
 * and multi-band connection, search, connecting the strongest band, LED and vibration commands,
 * per-band settings, listener registration, behaviour after release and extraction of resource
 * files. Tests drive the Robolectric clock with idle and idleFor and wait with await, so timed
 * steps run without real waiting. TestBand.connect takes a battery level as its last argument,
 * which getBattery reports back.
 */
package de.galvodor.gesture;

import static de.galvodor.gesture.TestBand.await;
import static de.galvodor.gesture.TestBand.idle;
import static de.galvodor.gesture.TestBand.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import de.galvodor.trainer.TrainerApplication;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private static final String A = "C4:7F:51:00:00:01";
    private static final String B = "C4:7F:51:00:00:02";

    private Engine engine;

    @Before
    public void setUp() {
        TestBand.grantAll();
        engine = ((TrainerApplication) RuntimeEnvironment.getApplication()).getEngine();
    }

    @Test
    public void singleBandModeKeepsOneBandAndMultiBandModeKeepsAll() {
        // In the single-band mode in effect at start, connecting B drops A, so only B stays in the
        // band list.
        TestBand a = TestBand.connect(engine, A, 64);
        assertEquals(A, engine.getBand());
        TestBand b = TestBand.connect(engine, B, 64);
        await(() -> !a.connected());
        await(() -> engine.getBands().equals(List.of(B)));
        assertEquals(B, engine.getBand());
        assertEquals(ConnectionState.DISCONNECTED, engine.getConnectionState(A));

        // Connecting the band again before its DISCONNECTED has arrived connects it.
        engine.disconnect();
        TestBand.awaitConnected(engine, B, () -> engine.connect(B));
        assertEquals(B, engine.getBand());
        // Half a second of clock later, the late DISCONNECTED of the old link has still not taken
        // B away.
        idleFor(500);
        assertTrue(b.connected());
        assertEquals(B, engine.getBand());

        // With single-band mode off, both bands stay connected side by side.
        engine.setSingleBandMode(false);
        a.accept();
        TestBand.connect(engine, A, 64);
        assertTrue(a.connected() && b.connected());
        assertEquals(2, engine.getBands().size());
        assertEquals(64, engine.getBattery(A));
    }

    @Test
    public void searchReportsBandsUntilStoppedOrTimedOut() {
        // The second argument is the advertised signal strength, reported back in each found entry
        // after the address.
        new TestBand(A, -60, 50).advertise();
        new TestBand(B, -45, 50).advertise();
        List<String> calls = new ArrayList<>();
        SearchCallback callback = new SearchCallback() {
            @Override public void onBandFound(SearchResult result) { calls.add(result.getMacaddress() + " " + result.getRssi()); }
            @Override public void onSearchStarted() { calls.add("started"); }
            @Override public void onSearchStopped() { calls.add("stopped"); }
        };
        engine.startSearch(callback);
        // Three calls: started plus one found entry per band.
        await(() -> calls.size() == 3);
        assertEquals("started", calls.get(0));
        assertTrue(calls.containsAll(Arrays.asList(A + " -60", B + " -45")));
        // A whole minute of clock adds no call: a search started without a duration neither stops
        // by itself nor reports a band twice here.
        idleFor(60000);
        assertEquals(3, calls.size());
        engine.stopSearch();
        await(() -> calls.size() == 4);
        assertEquals("stopped", calls.get(3));

        calls.clear();
        // With a duration of 500 ms the search stops on its own; the loop advances the clock 100
        // ms per check until stopped arrives.
        engine.searchBands((short) 500, callback);
        await(() -> calls.size() == 3);
        await(() -> {
            idleFor(100);
            return calls.contains("stopped");
        });
    }

    @Test
    public void connectStrongestConnectsTheBandWithTheBestSignal() {
        TestBand weak = new TestBand(A, -80, 50).advertise();
        TestBand strong = new TestBand(B, -35, 50).advertise();
        // -35 is the stronger signal than -80, so B must connect and A must stay apart.
        engine.connectStrongest(null);
        // The clock stands still once the search has stopped, while the strongest band is connected.
        await(() -> {
            if (TestBand.searching()) idleFor(100);
            return engine.getConnectionState(B) == ConnectionState.CONNECTED;
        });
        assertTrue(strong.connected());
        assertFalse(weak.connected());
    }

    @Test
    public void ledAndVibrationReachTheBand() {
        TestBand band = TestBand.connect(engine, A, 64);
        // The LED command is 0x10 followed by one byte per channel in red, green, blue order, as
        // GREEN alone sets the middle byte.
        engine.setLed(Led.GREEN);
        await(() -> band.lastCommand()[0] == 0x10);
        assertArrayEquals(new byte[]{0x10, 0, 1, 0}, band.lastCommand());
        engine.setLed(true, false, true);
        // Awaiting byte 1 tells the new command from the previous one, whose red byte was 0.
        await(() -> band.lastCommand()[1] == 1);
        assertArrayEquals(new byte[]{0x10, 1, 0, 1}, band.lastCommand());
        // 1000 ms is 0x03E8 and is sent low byte first, 0xe8 then 0x03, after the 0x11 that starts
        // a vibration.
        engine.vibrate(A, 1000);
        await(() -> band.lastCommand()[0] == 0x11);
        assertArrayEquals(new byte[]{0x11, (byte) 0xe8, 0x03, 0, 0}, band.lastCommand());
    }

    @Test
    public void activationHandednessAndPrecisionAreKeptPerBand() {
        engine.setSingleBandMode(false);
        new TestBand(A, -50, 64);
        new TestBand(B, -50, 64);
        // Back to back: both connects start the Bluetooth threads of a fresh engine at once.
        engine.connect(A);
        engine.connect(B);
        await(() -> engine.getConnectionState(A) == ConnectionState.CONNECTED
                && engine.getConnectionState(B) == ConnectionState.CONNECTED);
        // Switching back to single-band mode with two bands connected leaves no current band,
        // which getBand reports as an empty string.
        engine.setSingleBandMode(true);
        assertEquals("", engine.getBand());
        engine.setActivationState(ActivationState.ACTIVE); // no current band: nothing happens
        assertEquals(ActivationState.INACTIVE, engine.getActivationState(A));
        // Calls with a band argument still work and change that band only.
        engine.setActivationState(B, ActivationState.ACTIVE);
        assertEquals(ActivationState.ACTIVE, engine.getActivationState(B));
        assertEquals(ActivationState.INACTIVE, engine.getActivationState(A));
        engine.setHandedness(A, Handedness.LEFT_HANDED);
        assertEquals(Handedness.LEFT_HANDED, engine.getHandedness(A));
        assertEquals(Handedness.RIGHT_HANDED, engine.getHandedness(B));

        // Precision defaults to MEDIUM; the form without a band below overrides even B's own
        // STRICT.
        assertEquals(RequiredGesturePrecision.MEDIUM, engine.getRequiredGesturePrecision());
        engine.setRequiredGesturePrecision(B, RequiredGesturePrecision.STRICT);
        assertEquals(RequiredGesturePrecision.STRICT, engine.getRequiredGesturePrecision(B));
        assertEquals(RequiredGesturePrecision.MEDIUM, engine.getRequiredGesturePrecision(A));
        engine.setRequiredGesturePrecision(RequiredGesturePrecision.LOOSE);
        assertEquals(RequiredGesturePrecision.LOOSE, engine.getRequiredGesturePrecision(B));
    }

    @Test
    public void precisionWithoutABandArgumentAnswersForTheCurrentBand() {
        TestBand.connect(engine, A, 64);
        engine.setRequiredGesturePrecision(A, RequiredGesturePrecision.STRICT);
        // With one band connected, that band is current, so the getter without a band returns its
        // STRICT.
        assertEquals(RequiredGesturePrecision.STRICT, engine.getRequiredGesturePrecision());
    }

    @Test
    public void everyListenerFamilyIsCalledOnceWhileRegistered() throws Exception {
        // Each listener is registered twice below, and the exact count check afterwards shows that
        // a repeated registration gives no second call.
        engine.setSingleBandMode(false);
        List<String> calls = new ArrayList<>();
        Object[] listeners = {
                (de.galvodor.gesture.multi.OnActivationStateChangeListener) (b, s) -> calls.add("activation " + b + " " + s),
                (de.galvodor.gesture.multi.OnButtonPressedListener) (b, p) -> calls.add("button " + b + " " + p),
                (de.galvodor.gesture.multi.OnBatteryChangeListener) (b, l, c, p) -> calls.add("battery " + b + " " + l + " " + c + " " + p),
                (de.galvodor.gesture.multi.OnStreamQualityChangeListener) (b, q) -> calls.add("quality " + b + " " + q),
                (de.galvodor.gesture.multi.OnHandednessChangeListener) (b, h) -> calls.add("hand " + b + " " + h.name()),
                (de.galvodor.gesture.multi.OnConnectionStateChangeListener) (b, s, r) -> calls.add("connection " + b + " " + s + " " + r),
                (de.galvodor.gesture.multi.OnGestureListener) (b, g) -> calls.add("gesture " + b + " " + g.name()),
                new de.galvodor.gesture.multi.OnAirmouseEventListener() {
                    @Override public void onMove(String b, float x, float y, float z, AirmousePalmDirection d) { calls.add("move " + b + " " + x + " " + d); }
                    @Override public void onClick(String b) { calls.add("click " + b); }
                },
                (OnActivationStateChangeListener) s -> calls.add("activation " + s),
                (OnButtonPressedListener) p -> calls.add("button " + p),
                (OnBatteryChangeListener) (l, c, p) -> calls.add("battery " + l + " " + c + " " + p),
                (OnStreamQualityChangeListener) q -> calls.add("quality " + q),
                (OnHandednessChangeListener) h -> calls.add("hand " + h.name()),
                (OnConnectionStateChangeListener) (s, r) -> calls.add("connection " + s + " " + r),
                (OnGestureListener) g -> calls.add("gesture " + g.name()),
                new OnAirmouseEventListener() {
                    @Override public void onMove(float x, float y, float z, AirmousePalmDirection d) { calls.add("move " + x + " " + d); }
                    @Override public void onClick() { calls.add("click"); }
                },
        };
        for (int i = 0; i < 2; i++) for (Object listener : listeners) register(listener, true);
        TestBand band = TestBand.connect(engine, A, 64);
        engine.startAirmouse(A);
        // Each step triggers one listener family: activation, button, battery (level 42, charging,
        // not powered), stream quality 77 and gesture. Then comes a move whose last argument 0
        // comes out as DOWNWARDS, a click, and last the handedness change made on the engine.
        Runnable play = () -> {
            band.send((byte) 5, (byte) 1);
            band.send((byte) 2, (byte) 1);
            band.send((byte) 3, (byte) 42, (byte) 1);
            band.send((byte) 4, (byte) 77);
            band.send((byte) 1, (byte) 6); // SWIPE_UP
            band.sendMove(2f, 0f, 0f, 0);
            band.send((byte) 7);
            engine.setHandedness(A, Handedness.LEFT_HANDED);
        };
        List<String> expected = Arrays.asList(
                "connection " + A + " CONNECTING PENDING", "connection CONNECTING PENDING",
                "connection " + A + " CONNECTED SUCCESS", "connection CONNECTED SUCCESS",
                "activation " + A + " ACTIVE", "activation ACTIVE",
                "button " + A + " true", "button true",
                "battery " + A + " 42 true false", "battery 42 true false",
                "quality " + A + " 77", "quality 77",
                "gesture " + A + " SWIPE_UP", "gesture SWIPE_UP",
                "move " + A + " 2.0 DOWNWARDS", "move 2.0 DOWNWARDS",
                "click " + A, "click",
                "hand " + A + " LEFT_HANDED", "hand LEFT_HANDED");
        play.run();
        // Waiting for the expected count and then idling lets any extra call arrive before the
        // size is compared; containsAll checks the contents without relying on their order.
        await(() -> calls.size() >= expected.size());
        idle();
        assertEquals(expected.size(), calls.size());
        assertTrue(calls.containsAll(expected));

        // One unregister per listener is enough after two registrations. Afterwards handedness,
        // activation, gesture, button and disconnect events reach no listener.
        for (Object listener : listeners) register(listener, false);
        calls.clear();
        engine.setHandedness(A, Handedness.RIGHT_HANDED);
        band.send((byte) 5, (byte) 0);
        band.send((byte) 1, (byte) 6);
        band.send((byte) 2, (byte) 0);
        engine.disconnect(A);
        await(() -> !band.connected());
        idle();
        assertEquals(List.of(), calls);
    }

    /** Calls the Engine's register or unregister method that takes this listener's type. */
    private void register(Object listener, boolean on) throws Exception {
        // Matches on the name prefix and on the type of the first parameter, so each listener
        // reaches only the methods whose first parameter it implements.
        for (Method method : Engine.class.getMethods()) {
            if (method.getName().startsWith(on ? "registerOn" : "unregisterOn")
                    && method.getParameterTypes()[0].isInstance(listener)) {
                method.invoke(engine, listener);
            }
        }
    }

    @Test
    public void afterReleaseEveryCallIsANoOpWithItsFallback() {
        // The band exists before release, so the connect after release is shown to have no effect.
        TestBand band = new TestBand(A, -50, 64);
        engine.release();
        engine.connect(A);
        // A second release is allowed and throws nothing.
        engine.release();
        assertEquals(ConnectionState.DISCONNECTED, engine.getConnectionState(A));
        assertEquals(ActivationState.INACTIVE, engine.getActivationState(A));
        // The getters return fallbacks: -1 for no battery level, 0 for quality, false for the
        // flags, and the default precision and handedness.
        assertEquals(-1, engine.getBattery(A));
        assertEquals(0, engine.getStreamQuality(A));
        assertFalse(engine.getBatteryCharging(A));
        assertFalse(engine.getBatteryPowered(A));
        assertFalse(engine.getAirmouseActive(A));
        assertEquals(RequiredGesturePrecision.MEDIUM, engine.getRequiredGesturePrecision());
        assertEquals(Handedness.RIGHT_HANDED, engine.getHandedness(A));
        assertTrue(engine.getBands().isEmpty());
        // Registering and vibrating after release also do nothing, and the band never gets
        // connected.
        engine.registerOnGestureListener((OnGestureListener) g -> { });
        engine.vibrate(A, 100);
        idle();
        assertFalse(band.connected());
    }

    @Test
    public void resourceManagerExtractsAssetsWithTheirChecksum() throws Exception {
        InternalResourceManager resources = ((StandInEngine) engine.underlying).resourceManager;
        // A path of . is returned as it is, and an asset that does not exist yields an empty
        // string instead of a path.
        assertEquals(".", resources.getNativePath("."));
        assertEquals("", resources.getNativePath("engine/missing.bin"));
        assertArrayEquals("gesture model v1\n".getBytes(StandardCharsets.UTF_8), resources.read("engine/model.bin"));

        // getNativePath extracts the asset to a file and writes a .sha1 file beside it.
        File model = new File(resources.getNativePath("engine/model.bin"));
        File checksum = new File(model.getPath() + ".sha1");
        assertEquals("gesture model v1\n", new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));
        assertTrue(checksum.isFile());

        // Same checksum: the file is left as it is; another checksum: it is extracted again.
        Files.write(model.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        resources.getNativePath("engine/model.bin");
        assertEquals("changed", new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));
        // Any other checksum text, here 0, forces extraction again over the edited file.
        Files.write(checksum.toPath(), "0".getBytes(StandardCharsets.UTF_8));
        resources.getNativePath("engine/model.bin");
        assertEquals("gesture model v1\n", new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));
        // The checksum file is not itself an asset, so asking for its path gives an empty string.
        assertNull(resources.getNativePath("engine/model.bin.sha1").isEmpty() ? null : "extracted a checksum");
    }
}
