/*
 * Bridges a gesture engine to two local WebSocket servers: port 7878 pushes hand-built JSON event
 * messages to every open client, and port 7877 answers JSON-RPC style requests. The init block
 * creates and starts both servers, then registers four listeners on the engine; three of them
 * format events and pass them to publishMessage, while the button listener drives the engine
 * itself. stop() reverses this: it unregisters the listeners first, so no event is published to a
 * server that is being shut down, and then stops each server.
 */
package de.galvodor.events

import android.util.Log

import de.galvodor.gesture.ActivationState
import de.galvodor.gesture.AirmousePalmDirection
import de.galvodor.gesture.Engine
import de.galvodor.gesture.Gesture
import de.galvodor.gesture.Led
import de.galvodor.gesture.multi.OnActivationStateChangeListener
import de.galvodor.gesture.multi.OnAirmouseEventListener
import de.galvodor.gesture.multi.OnButtonPressedListener
import de.galvodor.gesture.multi.OnGestureListener

import java.io.IOException
import java.net.InetSocketAddress
import java.util.HashMap

import org.java_websocket.WebSocket
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class WebSocketAdapter(private val engine: Engine) {

    /**
     * Assigned in init before any listener is registered, so the handlers never read it
     * uninitialised; keep that order if init is rearranged.
     */
    private lateinit var webSocketServer: WebSocketServer
    private val rpcServer: WebSocketServer
    /**
     * A gesture missing from this map is written as the quoted text null in the event message.
     */
    private val gestureNames = createGestureMap()

    private val gestureHandler = object : OnGestureListener {
        override fun onGesture(band: String, gesture: Gesture) {
            // Example: band "left" with SWIPE_R gives {"type": "Gesture", "parameters": {"band":
            // "left", "name": "Swipe R"}}.
            val msg = "{\"type\": \"Gesture\", \"parameters\": {\"band\": \"$band\", \"name\": \"${gestureNames[gesture]}\"}}"
            publishMessage(msg, webSocketServer)
        }
    }

    private val activationHandler = object : OnActivationStateChangeListener {
        override fun onActivationStateChanged(band: String, state: ActivationState) {
            // active is a JSON boolean, true only for ACTIVE; every other state is sent as false.
            val msg = "{\"type\": \"Activation\", \"parameters\": {\"band\": \"$band\", \"active\": ${state == ActivationState.ACTIVE}}}"
            publishMessage(msg, webSocketServer)
        }
    }

    private val airmouseHandler = object : OnAirmouseEventListener {
        override fun onMove(band: String, x: Float, y: Float, wristAngle: Float, facing: AirmousePalmDirection) {
            // Coordinates and wrist angle are emitted as Kotlin Float text, and palm_direction as
            // the lowercased enum constant name.
            val msg = "{\"type\": \"MouseEvent\", \"parameters\": {\"band\": \"$band\", \"type\": \"move\", \"x\": $x, \"y\": $y, \"wrist_angle\": $wristAngle, \"palm_direction\": \"${facing.name.toLowerCase()}\"}}"
            publishMessage(msg, webSocketServer)
        }

        // Clicks publish nothing, so clients only receive move events from the airmouse.
        override fun onClick(band: String) {

        }
    }

    private val buttonHandler = object : OnButtonPressedListener {
        override fun onButtonPressed(band: String, pressed: Boolean) {
            // Only the release edge toggles, so one press-and-release flips activation once; an
            // ACTIVE band becomes INACTIVE with a red LED, and any other state becomes ACTIVE with
            // a blue LED.
            if (!pressed) {
                if (engine.getActivationState(band) == ActivationState.ACTIVE) {
                    engine.setActivationState(band, ActivationState.INACTIVE)
                    engine.setLed(band, Led.RED)
                } else {
                    engine.setActivationState(band, ActivationState.ACTIVE)
                    engine.setLed(band, Led.BLUE)
                }
            }
        }
    }

    init {
        // Event server on port 7878 with a decoder count of 1; it ignores incoming messages and
        // only serves publishMessage.
        webSocketServer = object : WebSocketServer(InetSocketAddress(7878), 1) {
            override fun onStart() {
            }

            override fun onOpen(conn: WebSocket?, handshake: ClientHandshake) {
            }

            override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
            }

            override fun onMessage(conn: WebSocket, message: String?) {
            }

            override fun onError(conn: WebSocket?, ex: Exception) {
                Log.i(TAG, "Error $ex")
            }
        }

        // Address reuse must be set before start() so a restarted adapter can bind the port again
        // soon after a previous stop.
        webSocketServer.isReuseAddr = true
        webSocketServer.start()

        rpcServer = object : WebSocketServer(InetSocketAddress(7877), 1) {
            override fun onStart() {
            }

            override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
            }

            override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
            }

            // Example: {"method":"buzz","id":3,"params":{"duration_millis":200}} vibrates for 200
            // ms and replies {"jsonrpc":"2.0", "id":3, "result":{}}; any other method gets the
            // same empty result without acting, and both branches need a numeric id.
            override fun onMessage(conn: WebSocket, message: String?) {
                if (message == null) return
                Log.i(TAG, "got: $message")
                val json = JSONObject(message)
                when (json.getString("method")) {
                    "buzz" -> {
                        engine.vibrate(json.getJSONObject("params").getInt("duration_millis"))
                        conn.send("{\"jsonrpc\":\"2.0\", \"id\":${json.getLong("id")}, \"result\":{}}")
                    }

                    else ->
                        conn.send("{\"jsonrpc\":\"2.0\", \"id\":${json.getLong("id")}, \"result\":{}}")
                }
            }

            override fun onError(conn: WebSocket?, ex: Exception) {
                Log.i(TAG, "Error rpc $ex")
            }
        }

        rpcServer.isReuseAddr = true
        rpcServer.start()

        // Listeners are registered only after both servers are started, so events can be pushed
        // from the first callback.
        engine.registerOnGestureListener(gestureHandler)
        engine.registerOnActivationStateChangeListener(activationHandler)
        engine.registerOnButtonPressedListener(buttonHandler)
        engine.registerOnAirmouseEventListener(airmouseHandler)
    }

    private fun publishMessage(msg: String, webSocketServer: WebSocketServer) {
        // Connections that are not open are skipped; the exception catch covers a socket closing
        // between the isOpen check and send, which is logged and does not stop delivery to the
        // rest.
        val connections = webSocketServer.connections
        if (!connections.isEmpty()) {
            for (conn in connections) {
                if (conn.isOpen) {
                    try {
                        conn.send(msg)
                    } catch (e: WebsocketNotConnectedException) {
                        Log.w(TAG, "tried to send on not connected socket (synchronization?)")
                    }
                }
            }
        } else {
            Log.i(TAG, "No connections")
        }
    }

    /**
     * Listeners are removed before the servers stop so no callback publishes to a stopping server.
     */
    fun stop() {
        engine.unregisterOnGestureListener(gestureHandler)
        engine.unregisterOnActivationStateChangeListener(activationHandler)
        engine.unregisterOnButtonPressedListener(buttonHandler)
        engine.unregisterOnAirmouseEventListener(airmouseHandler)

        try {
            // Each server is stopped in its own try block, so an IOException or interruption on
            // the event server still lets the RPC server be stopped.
            webSocketServer.stop()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        Log.i(TAG, "closed websocket")

        try {
            rpcServer.stop()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        Log.i(TAG, "closed rpcsocket")
    }

    /**
     * Display names sent as the name field of Gesture messages.
     */
    private fun createGestureMap(): Map<Gesture, String> {
        val ret = HashMap<Gesture, String>()
        ret.put(Gesture.ROTATE_LR, "Rotate LR")
        ret.put(Gesture.ROTATE_RL, "Rotate RL")
        ret.put(Gesture.SWIPE_R, "Swipe R")
        ret.put(Gesture.SWIPE_L, "Swipe L")
        ret.put(Gesture.SWIPE_UP, "Swipe Up")
        ret.put(Gesture.SWIPE_DOWN, "Swipe Down")
        ret.put(Gesture.CHECK_MARK, "Check Mark")
        ret.put(Gesture.CROSS_MARK, "X Mark")
        ret.put(Gesture.CIRCLE_R, "Circle R")
        ret.put(Gesture.CIRCLE_L, "Circle L")
        ret.put(Gesture.EARTOUCH_L, "Eartouch L")
        ret.put(Gesture.EARTOUCH_R, "Eartouch R")
        ret.put(Gesture.TAP, "Tap")
        ret.put(Gesture.DELETE, "Delete")
        return ret
    }

    companion object {
        /**
         * Log tag shared by every log call in the adapter and its servers.
         */
        private val TAG = WebSocketAdapter::class.java.simpleName
    }
}
