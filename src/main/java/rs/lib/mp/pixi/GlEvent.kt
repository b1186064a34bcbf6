package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * An event of the GL surface that the stage hands on to its GL event listeners.
 */
class GlEvent(type: String) : Event(type)
