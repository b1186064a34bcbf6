/*
 * Creates a new, empty TextField on each call; createField is another name for create.
 */
package text

import rs.lib.mp.pixi.Stage

/**
 * Makes text fields that draw with the current thread's stage's font manager.
 */
object TextFactory {
    @JvmStatic
    fun create(style: TextStyle): TextField = object : TextField(Stage.getInstance().getFontManager(), "", style) {}

    @JvmStatic
    fun createField(style: TextStyle): TextField = create(style)
}
