/*
 * Draws a row of window quads and tints them following a seeded random order. The lit windows are
 * the first lightLevel entries of the current order, so raising the light level adds windows
 * without turning others off, while a new level draws a fresh order. Every setter ends in update,
 * which repaints the colour transform of every window.
 */
package sky.light

import kotlin.random.Random
import rs.lib.mp.pixi.ColoredQuad
import rs.lib.mp.pixi.DisplayObjectContainer
import x5.ColorTransforms

/**
 * Window panes lit by the air: [setLightLevel] lights as many panes as it is given (up to
 * [getMaxLevel]) in the colour of the air ([setAirColor], a colour transform), while the others
 * stay dark. Which panes are lit follows the level ([setLevel]): each step reshuffles them, in an
 * order seeded by the sprite id.
 */
class Image(objectSpriteId: Int) : DisplayObjectContainer() {
    /**
     * Windows sit in one row at a stride of 12: window 3 starts at x 36.
     */
    private val windows = List(WINDOW_COUNT) { i ->
        ColoredQuad().also {
            it.name = "window$i"
            it.setSize(WINDOW_WIDTH, WINDOW_HEIGHT)
            it.x = i * (WINDOW_WIDTH + GAP)
            addChild(it)
        }
    }
    /**
     * Seeded by the sprite id, so the same sprite goes through the same sequence of orders.
     */
    private val random = Random(objectSpriteId)
    private var order = windows.indices.shuffled(random)
    private var level = 0
    private var lightLevel = 0
    private var airColor: FloatArray? = null

    init {
        name = "windows$objectSpriteId"
        update()
    }

    /**
     * How many windows there are: how many steps the lights take to change over.
     */
    fun getTickCount(): Int = windows.size

    fun getLevel(): Int = level

    /**
     * A new level reshuffles the lit windows.
     */
    fun setLevel(value: Int) {
        if (level == value) return
        level = value
        order = windows.indices.shuffled(random)
        update()
    }

    fun getMaxLevel(): Int = windows.size

    fun getLightLevel(): Int = lightLevel

    fun setLightLevel(value: Int) {
        // Clamped to the window count: 15 gives 12, and -2 gives 0.
        lightLevel = value.coerceIn(0, windows.size)
        update()
    }

    fun setAirColor(value: FloatArray) {
        airColor = value.copyOf()
        update()
    }

    private fun update() {
        // With lightLevel 3, the windows at order[0], order[1] and order[2] are lit.
        val lit = order.take(lightLevel).toSet()
        val air = airColor
        windows.forEachIndexed { i, window ->
            val ct = window.requestColorTransform()
            ColorTransforms.setColor(ct, if (i in lit) LIT_COLOR else DARK_COLOR)
            // Until setAirColor is called, lit windows keep the plain lit colour.
            if (i in lit && air != null) ColorTransforms.multiply(ct, air)
            window.applyColorTransform()
        }
    }

    companion object {
        const val WINDOW_COUNT = 12
        const val WINDOW_WIDTH = 8f
        const val WINDOW_HEIGHT = 10f
        const val GAP = 4f
        const val LIT_COLOR = 0xcfe8ff
        const val DARK_COLOR = 0x303848
    }
}
