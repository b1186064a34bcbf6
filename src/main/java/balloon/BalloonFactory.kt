/*
 * Tints a balloon's envelope in place through its colour transform.
 */
package balloon

import landscape.LandscapeContext
import random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer
import x5.ColorTransforms

/**
 * Dresses a new balloon of a landscape: its envelope (the "color" child of "body_mc", if any)
 * takes a colour of the palette at random.
 */
class BalloonFactory(val context: LandscapeContext) {
    fun attach(dob: DisplayObjectContainer) {
        // A balloon without body_mc, or without its color child, is left unchanged.
        val body = dob.getChildByNameOrNull("body_mc") as? DisplayObjectContainer ?: return
        val color = body.getChildByNameOrNull("color") ?: return
        val ct = color.requestColorTransform()
        // The index is the random float times 6, rounded down, so 0.5 gives 3. The cap keeps a
        // value of 1 at index 5.
        ColorTransforms.setTint(ct, COLORS[(RandomSource.nextFloat() * COLORS.size).toInt().coerceAtMost(COLORS.size - 1)])
        color.applyColorTransform()
    }

    companion object {
        private val COLORS = intArrayOf(0xE23B2E, 0xF2B420, 0x2E7BE2, 0x3BAA4A, 0x9B3BD6, 0xF07A1E)
    }
}
