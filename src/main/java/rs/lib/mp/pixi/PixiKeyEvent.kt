package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * Keyboard key event.
 */
abstract class PixiKeyEvent(
    val keyCode: Int,
    val modifiers: Int,
    private val timestamp: Long
): Event("RsKeyEvent") {
    /**
     * Holds no members.
     */
    companion object {
    }

    /**
     * Subclasses supply the key action code.
     */
    abstract val action: Int
}
