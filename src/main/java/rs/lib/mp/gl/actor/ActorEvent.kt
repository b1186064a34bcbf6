package rs.lib.mp.gl.actor

import rs.lib.mp.event.Event

/**
 * An event of an actor: "exit" when it leaves its view, "disposed" when it is disposed.
 */
class ActorEvent(type: String, @JvmField val actor: Actor?) : Event(type)
