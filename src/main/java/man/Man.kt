/*
 * A placeholder man figure: a coloured quad placed so the actor's origin is at its feet, with a
 * tappable area, a walking speed that walk scripts read, and an animation record that scripts set.
 */
package man

import landscape.LandscapeView
import rs.lib.mp.pixi.ColoredQuad
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A pedestrian: a placeholder figure standing on its origin, which taps and scripts move.
 * A tap goes to the script that runs it.
 */
class Man(landscapeView: LandscapeView) : LandscapeActor(landscapeView, createBody()) {
    val animation = ManAnimation()

    /**
     * The walking speed, in world units a second.
     */
    var walkSpeed = 40f

    init {
        name = "man"
        width = WIDTH
        height = HEIGHT
        isInteractive = true
        // The tap area spans x from -14 to 14 and y from -40 to 0. That is twice the body's width,
        // centred on the feet, and the body's full height above them.
        hitRect = Rectangle(-WIDTH, -HEIGHT, 2 * WIDTH, HEIGHT)
    }

    override fun doTap(e: InputEvent) {
        // With no script, the tap is ignored.
        script?.handleTap(e)
    }

    companion object {
        const val WIDTH = 14f
        const val HEIGHT = 40f

        /**
         * The quad is shifted left by half its width and up by its full height, so its bottom
         * centre sits on the actor's origin.
         */
        private fun createBody() = ColoredQuad().also {
            it.setSize(WIDTH, HEIGHT)
            it.x = -WIDTH / 2
            it.y = -HEIGHT
            it.color = 0x3f51b5
        }
    }
}

/**
 * What a man's figure shows: its pose ("Front", "Side") and the state of its player's
 * controller ("default", "walk").
 */
class ManAnimation {
    var pose: String = "Front"
        private set

    val player = Player()

    fun setPose(value: String) {
        pose = value
    }

    class Player {
        val controller = Controller()
    }

    class Controller {
        var state: String = "default"
            private set

        fun setState(value: String) {
            state = value
        }
    }
}
