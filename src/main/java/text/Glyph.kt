/*
 * Mutable layout data for one character; release does nothing unless a subclass overrides it.
 */
package text

import rs.lib.mp.pixi.PointMapper

/**
 * One rendered character: its pen advance, its offset from the pen position and its region in
 * the font atlas.
 */
abstract class Glyph {
    var advance = 0f
    var offsetX = 0f
    var offsetY = 0f
    var region: PointMapper? = null
    var text: String? = null

    open fun release() {
    }
}
