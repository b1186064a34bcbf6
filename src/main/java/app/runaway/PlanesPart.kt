/*
 * Spawns planes one at a time. A new plane is built at a random edge and crosses to the other with
 * a car script. When the script finishes on its own, the plane is disposed and a timer brings the
 * next one after 8 seconds. Start and stop attach and detach the timer's tick listener, and play
 * pauses or resumes the timer.
 */
package app.runaway

import landscape.LandscapePart
import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.CarScript
import rs.lib.mp.pixi.SpriteTree
import time.Timer
import x6.ActorScript

/**
 * The planes of the airport: one at a time taxis across the view along the runway, the next
 * coming [NEXT_PLANE_DELAY_MS] after the last has gone. Planes are built from the landscape's
 * sprite tree, in the runway part.
 */
class PlanesPart(name: String) : LandscapePart(name) {
    private val runway = LandscapePart("runway")
    /**
     * Set up with the delay and a count of 1; reset and started again after each plane leaves.
     */
    private val nextTimer = Timer(NEXT_PLANE_DELAY_MS, 1)
    private var plane: PlanePart? = null

    private val onNextTick = EventListener<Timer> { spawnPlane() }

    private val planeListener = object : ActorScript.ActorScriptListener {
        override fun onScriptFinished(script: ActorScript) {
            // A cancelled script neither removes the plane nor schedules the next one.
            if (script.isCancelled) return
            plane?.let {
                it.dispose()
                it.actor.parent?.removeChild(it.actor)
            }
            plane = null
            // Reset before starting, so each gap is a full delay.
            nextTimer.reset()
            nextTimer.start()
        }
    }

    init {
        add(runway)
    }

    fun getSpriteTree(): SpriteTree? = landscape.spriteTree

    fun getPlane(): PlanePart? = plane

    override fun doStart() {
        nextTimer.onTick.add(onNextTick)
        // Spawns immediately on the first start; after a stop, an existing plane is kept and no
        // second one is added.
        if (plane == null) spawnPlane()
    }

    override fun doStop() {
        // Stopping does not remove the current plane.
        nextTimer.stop()
        nextTimer.onTick.remove(onNextTick)
    }

    override fun doPlay(value: Boolean) {
        // Pausing freezes the countdown to the next plane.
        nextTimer.setPaused(!value)
    }

    /**
     * A plane of a random symbol at the left or right edge, taxiing to the other.
     */
    fun spawnPlane(): PlanePart {
        // `nextFloat` is below 1, so the index is 0 or 1 for the two symbols.
        val part = PlanePart(SYMBOLS[(RandomSource.nextFloat() * SYMBOLS.size).toInt()])
        runway.add(part)
        plane = part
        val actor = part.actor
        val width = getView().getWidth()
        val toLeft = RandomSource.nextFloat() < 0.5f
        // Speed is 30–60 times the vector scale, negative when moving left.
        actor.vx = (SPEED_MIN + (SPEED_MAX - SPEED_MIN) * RandomSource.nextFloat()) * getVectorScale() * (if (toLeft) -1 else 1)
        // A plane moving left starts half its width past the right edge; one moving right starts
        // half its width before the left edge.
        actor.setWorldX(if (toLeft) width + actor.getWidth() / 2 else -actor.getWidth() / 2)
        // With a landscape 1000 high, the runway sits at y = 700.
        actor.setWorldY(getLandscapeHeight() * RUNWAY_Y)
        actor.setFlipX(toLeft)
        part.setPlaneScript(CarScript(actor).also {
            // The script works against the view's width, read when the plane spawns.
            it.maxX = width
            it.onFinishCallback = planeListener
        })
        return part
    }

    companion object {
        val SYMBOLS = arrayOf("Boing1", "Plane2")
        const val NEXT_PLANE_DELAY_MS = 8000L
        const val SPEED_MIN = 30f
        const val SPEED_MAX = 60f
        const val RUNWAY_Y = 0.7f
    }
}
