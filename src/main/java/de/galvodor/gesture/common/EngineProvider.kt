package de.galvodor.gesture.common

import de.galvodor.gesture.Engine

/**
 * Implemented by the Application, which owns the engine that the common fragments use.
 */
interface EngineProvider {
    /**
     * Nullable, so callers must check before using the engine.
     */
    val engine: Engine?

    /**
     * The band that connected last, offered by the choose dialog for reconnecting.
     */
    val lastConnectedBand: String?
}
