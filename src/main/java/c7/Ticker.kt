/*
 * Stores each frame's delta and then dispatches it; every getter reads that same value.
 */
package c7

import rs.lib.mp.event.EventDispatcher

/**
 * Ticks once a frame; listeners get the milliseconds since the previous tick.
 */
class Ticker {
    val onTick = EventDispatcher()

    /**
     * The same dispatcher as [onTick].
     */
    val tickEvent: EventDispatcher get() = onTick

    var delta = 0L
        private set

    val deltaMs: Long get() = delta

    /**
     * Milliseconds since the previous tick, as the sparks read it (the same as [deltaMs]).
     */
    val elapsed: Long get() = delta

    fun tick(deltaMs: Long) {
        // Stored before the dispatch, so listeners that read delta during the tick see the new
        // value.
        delta = deltaMs
        onTick.dispatch(deltaMs)
    }
}
