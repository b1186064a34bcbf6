/*
 * Cuts one sub-texture into three consecutive strips along one axis. size and endSize are divided
 * by the texture scale before slicing. The last strip takes whatever length remains, and that
 * length is stored as centerSize.
 */
package app.ninepatch

import rs.lib.mp.pixi.PointMapper
import rs.lib.mp.pixi.Rectangle

class ThreeSlice(
    val subTexture: PointMapper,
    size: Float,
    endSize: Float,
    val direction: String = "horizontal",
) {

    /**
     * With scale 2, size 20 and endSize 10 become 10 and 5.
     */
    val size = Companion.adjustGrid(size, subTexture)
    private val endSize = adjustGrid(endSize, subTexture)

    lateinit var start: PointMapper
    lateinit var end: PointMapper
    lateinit var center: PointMapper
    var centerSize = 0f
        private set

    init {
        val bounds = subTexture.rect
        val x = bounds.x
        val y = bounds.y
        val width = bounds.width
        val height = bounds.height
        val baseTexture = subTexture.texture

        // Horizontal slices run: start is size wide, center is endSize wide, and end takes the
        // rest. For example, width 60 with size 10 and endSize 5 gives centerSize 45.
        if (direction == "horizontal") {
            this.start = PointMapper(baseTexture, Rectangle(x, y, this.size, height))
            this.center = PointMapper(baseTexture, Rectangle(x + this.size, y, this.endSize, height))
            this.centerSize = width - (this.size + this.endSize)
            this.end = PointMapper(baseTexture, Rectangle(x + this.size + this.endSize, y, this.centerSize, height))
        } else if (direction == "vertical") {
            this.start = PointMapper(baseTexture, Rectangle(x, y, width, this.size))
            this.center = PointMapper(baseTexture, Rectangle(x, y + this.size, width, this.endSize))
            this.centerSize = height - (this.size + this.endSize)
            // The end strip's height equals centerSize, as in the horizontal case.
            this.end = PointMapper(baseTexture, Rectangle(x, y + this.size + this.endSize, width, height - (this.size + this.endSize)))
        }
    }

    companion object {
        /**
         * Converts a length to the texture's unscaled units, so it matches the coordinates of
         * subTexture.rect.
         */
        private fun adjustGrid(value: Float, pointMapper: PointMapper): Float {
            return value / pointMapper.texture.scale
        }
    }
}
