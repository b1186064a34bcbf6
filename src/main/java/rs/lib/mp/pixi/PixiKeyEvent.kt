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

    /**
     * How many times a held key has repeated; 0 for the first press.
     */
    var repeatCount = 0

    /**
     * Set by a listener that handled the key.
     */
    var consumed = false
}

/**
 * A key event with its action (0 down, 1 up), as the platform's key handling makes it.
 */
class RsKeyEvent(keyCode: Int, override val action: Int, repeatCount: Int = 0) : PixiKeyEvent(keyCode, 0, System.currentTimeMillis()) {
    init {
        this.repeatCount = repeatCount
    }
}
