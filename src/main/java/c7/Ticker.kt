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
     * Milliseconds ticked since the ticker was made.
     */
    var elapsed = 0L
        private set

    fun tick(deltaMs: Long) {
        delta = deltaMs
        elapsed += deltaMs
        onTick.dispatch(deltaMs)
    }
}
