/*
 * Creates the engine when the process starts and watches its connection states to remember the
 * band that connected last. It wraps the engine in a WebSocket adapter, which is stopped on
 * terminate.
 */
package de.galvodor.trainer

import android.app.Application
import de.galvodor.events.WebSocketAdapter
import de.galvodor.gesture.ConnectionReason
import de.galvodor.gesture.ConnectionState
import de.galvodor.gesture.Engine
import de.galvodor.gesture.common.EngineProvider
import de.galvodor.gesture.multi.OnConnectionStateChangeListener

/**
 * The app's Application: owns the engine, remembers the band that connected last and publishes
 * the band's events through the WebSocket event server.
 */
class TrainerApplication : Application(), EngineProvider {

    override var engine: Engine? = null
        private set

    override var lastConnectedBand: String? = null
        private set

    private var webSocketAdapter: WebSocketAdapter? = null

    private val connectionStateChangeListener = object : OnConnectionStateChangeListener {
        override fun onConnectionStateChanged(band: String, state: ConnectionState, reason: ConnectionReason) {
            if (state == ConnectionState.CONNECTED) {
                // Only a CONNECTED state updates it; a disconnect leaves the previous band in
                // place for reconnecting.
                lastConnectedBand = band
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The listener is registered before the engine is published, so the first connection is
        // already recorded.
        val engine = Engine(this)
        engine.registerOnConnectionStateChangeListener(connectionStateChangeListener)
        webSocketAdapter = WebSocketAdapter(engine)
        this.engine = engine
    }

    override fun onTerminate() {
        webSocketAdapter?.stop()
        super.onTerminate()
    }
}
