/*
 * An event for lightning that carries one bolt object, which listeners can match across the bolt's
 * events.
 */
package storm

import rs.lib.mp.event.Event

/**
 * An event of a lightning bolt of a storm.
 */
class BoltEvent(type: String, val bolt: Bolt) : Event(type) {
    /**
     * A bolt: its id and where it strikes, from -1 (left edge) to 1 (right edge).
     */
    class Bolt(val uin: String, val position: Float) {
        override fun toString(): String = uin
    }
}
