/*
 * Cuts one sub-texture into a 3×3 grid of sub-textures, for stretching with fixed corners. The
 * grid rectangle names the centre cell and is converted to texture units by dividing by the
 * texture scale. The nine cells all share the base texture and together tile its bounds.
 */
package app.ninepatch

import rs.lib.mp.pixi.PointMapper
import rs.lib.mp.pixi.Rectangle

class NinePatch(val subTexture: PointMapper, grid: Rectangle) {

    /**
     * Copies the grid so the scaling below does not change the caller's Rectangle.
     */
    val grid = Rectangle(grid.x, grid.y, grid.width, grid.height)
    val topLeft: PointMapper
    val topCenter: PointMapper
    val topRight: PointMapper
    val middleLeft: PointMapper
    val middleCenter: PointMapper
    val middleRight: PointMapper
    val bottomLeft: PointMapper
    val bottomCenter: PointMapper
    val bottomRight: PointMapper

    init {
        val scale = subTexture.texture.scale
        // With scale 2, a grid of (20, 10, 40, 30) becomes (10, 5, 20, 15). The sub-texture's
        // bounds are used as given.
        this.grid.x = this.grid.x / scale
        this.grid.y = this.grid.y / scale

        this.grid.width = this.grid.width / scale
        this.grid.height = this.grid.height / scale

        val bounds = subTexture.rect
        val baseTexture = subTexture.texture
        val x = bounds.x
        val y = bounds.y
        val width = bounds.width
        val height = bounds.height
        val gridX = this.grid.x
        val gridY = this.grid.y
        val gridWidth = this.grid.width
        val gridHeight = this.grid.height
        // right and bottom are what remains past the centre cell. For example, bounds width 50
        // with gridX 10 and gridWidth 20 give right = 20. A grid wider than the bounds makes this
        // negative.
        val right = width - (gridX + gridWidth)
        val bottom = height - (gridY + gridHeight)

        // Rows run top, middle, bottom, with heights gridY, gridHeight and bottom. Columns use
        // widths gridX, gridWidth and right, offset from the bounds' x and y.
        this.topLeft = PointMapper(baseTexture, Rectangle(x, y, gridX, gridY))
        this.topCenter = PointMapper(baseTexture, Rectangle(x + gridX, y, gridWidth, gridY))
        this.topRight = PointMapper(baseTexture, Rectangle(x + gridX + gridWidth, y, right, gridY))
        this.middleLeft = PointMapper(baseTexture, Rectangle(x, y + gridY, gridX, gridHeight))
        this.middleCenter = PointMapper(baseTexture, Rectangle(x + gridX, y + gridY, gridWidth, gridHeight))
        this.middleRight = PointMapper(baseTexture, Rectangle(x + gridX + gridWidth, y + gridY, right, gridHeight))
        this.bottomLeft = PointMapper(baseTexture, Rectangle(x, y + gridY + gridHeight, gridX, bottom))
        this.bottomCenter = PointMapper(baseTexture, Rectangle(x + gridX, y + gridY + gridHeight, gridWidth, bottom))
        this.bottomRight = PointMapper(baseTexture, Rectangle(x + gridX + gridWidth, y + gridY + gridHeight, right, bottom))
    }
}
