/*
 * Checks under Robolectric that the WebSocket adapter created by the Application publishes a
 * connected band's events and answers JSON-RPC calls. Each test connects a TestBand to the
 * Application's engine, opens a client on the event port 7878 and makes the band send messages. It
 * then waits for the matching JSON message, which has a type and a parameters object, before
 * asserting. The RPC test opens a second client on port 7877.
 */
package de.galvodor.events;

import static de.galvodor.gesture.TestBand.await;
import static de.galvodor.gesture.TestBand.idle;
import static de.galvodor.gesture.TestBand.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import de.galvodor.gesture.ActivationState;
import de.galvodor.gesture.Engine;
import de.galvodor.gesture.Gesture;
import de.galvodor.gesture.TestBand;
import de.galvodor.trainer.TrainerApplication;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebSocketAdapterTest {

    private static final String BAND = "C4:7F:51:00:00:01";

    private Engine engine;
    private TestBand band;
    private Client events;

    /** A WebSocket client on this machine that keeps what it receives. */
    private static class Client extends WebSocketClient {
        /**
         * Filled by the client's own thread while the test thread reads it; a copy-on-write list
         * lets both iterate without locking.
         */
        final List<JSONObject> received = new CopyOnWriteArrayList<>();

        Client(int port) throws Exception {
            super(new URI("ws://127.0.0.1:" + port));
            // Blocks until the handshake completes, so events sent right after construction are
            // not missed.
            assertTrue(connectBlocking());
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        @Override
        public void onMessage(String message) {
            try {
                received.add(new JSONObject(message));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }

        /**
         * Waits until at least one message of the type has arrived, then returns the newest, so
         * older events of the same type do not hide the latest one.
         */
        JSONObject last(String type) {
            await(() -> received.stream().anyMatch(m -> m.optString("type").equals(type)));
            JSONObject found = null;
            for (JSONObject message : received) if (message.optString("type").equals(type)) found = message;
            return found;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestBand.grantAll();
        engine = ((TrainerApplication) RuntimeEnvironment.getApplication()).getEngine();
        band = TestBand.connect(engine, BAND, 80);
        events = new Client(7878);
    }

    @After
    public void tearDown() throws Exception {
        events.closeBlocking();
    }

    @Test
    public void gesturesActivationAndMovesArePublished() throws Exception {
        band.send((byte) 5, (byte) 1);
        JSONObject activation = events.last("Activation").getJSONObject("parameters");
        assertEquals(BAND, activation.getString("band"));
        assertTrue(activation.getBoolean("active"));

        band.send((byte) 1, (byte) 9); // CROSS_MARK
        JSONObject gesture = events.last("Gesture").getJSONObject("parameters");
        assertEquals(BAND, gesture.getString("band"));
        assertEquals("X Mark", gesture.getString("name"));
        // Each gesture goes by the label that Gesture gives it.
        Gesture[] sent = {Gesture.CIRCLE_R, Gesture.TAP};
        byte[] codes = {2, 12};
        for (int i = 0; i < sent.length; i++) {
            // Cleared before each send so that last waits for this gesture's event instead of
            // returning the previous one.
            events.received.clear();
            band.send((byte) 1, codes[i]);
            assertEquals(sent[i].toString(), events.last("Gesture").getJSONObject("parameters").getString("name"));
        }

        // Airmouse is started so the band's moves produce MouseEvent messages; here the last
        // argument 1 of sendMove is published as palm direction sideways.
        engine.startAirmouse(BAND);
        band.sendMove(3f, -1f, 0.5f, 1);
        JSONObject move = events.last("MouseEvent").getJSONObject("parameters");
        assertEquals("move", move.getString("type"));
        assertEquals(3.0, move.getDouble("x"), 0);
        assertEquals(-1.0, move.getDouble("y"), 0);
        assertEquals(0.5, move.getDouble("wrist_angle"), 0);
        assertEquals("sideways", move.getString("palm_direction"));
    }

    @Test
    public void rpcBuzzVibratesTheBandAndOtherMethodsGetAnEmptyResult() throws Exception {
        Client rpc = new Client(7877);
        // The reply echoes id 5 with an empty result object. The buzz reaches the band as a 0x11
        // command in which 300 ms, 0x012C, is written low byte first as 0x2c, 0x01, followed by
        // two zero bytes.
        rpc.send("{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"buzz\",\"params\":{\"duration_millis\":300}}");
        await(() -> rpc.received.size() == 1);
        assertEquals(5, rpc.received.get(0).getLong("id"));
        assertEquals(0, rpc.received.get(0).getJSONObject("result").length());
        await(() -> band.lastCommand() != null && band.lastCommand()[0] == 0x11);
        assertArrayEquals(new byte[]{0x11, 0x2c, 0x01, 0, 0}, band.lastCommand());

        // A method other than buzz gets the same empty result, arriving as the second message.
        rpc.send("{\"jsonrpc\":\"2.0\",\"id\":6,\"method\":\"status\",\"params\":{}}");
        await(() -> rpc.received.size() == 2);
        assertEquals(6, rpc.received.get(1).getLong("id"));
        assertEquals(0, rpc.received.get(1).getJSONObject("result").length());
        rpc.closeBlocking();
    }

    @Test
    public void releasingTheButtonTogglesActivationAndTheLed() throws Exception {
        band.send((byte) 2, (byte) 1); // pressed: nothing yet
        // Each release toggles activation and sends an LED command whose bytes after 0x10 are red,
        // green and blue. Blue alone means active and red alone means inactive.
        band.send((byte) 2, (byte) 0);
        await(() -> engine.getActivationState(BAND) == ActivationState.ACTIVE);
        // The await checks the LED byte itself, because lastCommand can still hold an earlier
        // command when the state changes.
        await(() -> band.lastCommand()[0] == 0x10 && band.lastCommand()[3] == 1);
        assertArrayEquals(new byte[]{0x10, 0, 0, 1}, band.lastCommand());
        assertTrue(events.last("Activation").getJSONObject("parameters").getBoolean("active"));

        band.send((byte) 2, (byte) 0);
        await(() -> engine.getActivationState(BAND) == ActivationState.INACTIVE);
        await(() -> band.lastCommand()[1] == 1);
        assertArrayEquals(new byte[]{0x10, 1, 0, 0}, band.lastCommand());
    }
}
