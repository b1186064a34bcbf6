package landscape

import rs.lib.mp.event.EventDispatcher

/**
 * What the parts of a landscape share; so far the sky's events.
 */
open class LandscapeContext {
    val skyEvents = SkyEvents()

    /**
     * Storm events; each dispatches a storm.BoltEvent: a bolt appears, flashes, finishes, and
     * ticks while it lasts.
     */
    class SkyEvents {
        val boltEvents = EventDispatcher()
        val startEvents = EventDispatcher()
        val finishEvents = EventDispatcher()
        val tickEvents = EventDispatcher()
    }
}
