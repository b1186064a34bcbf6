/*
 * Runs the horse as an endless loop of two scripts: a WaitScript pause, then a GrandpaHorseActor
 * ride, each starting the other from its finish listener. The loop starts with a pause from
 * updateWorldClipRect and stops once the controller is disposed or no longer running. The ride
 * type is chosen at random from the season and whether the grandpa actor is idle.
 */
package yo.nativeland.village.horse

import app.digging.SceneController
import app.landscape.pond.VillageLife
import p5.Platform
import rs.lib.mp.gl.actor.ActorController
import script.WaitScript
import village.horsecart.GrandpaHorseActor
import x6.ActorScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.random.Random

/**
 * The horse's life: after a pause of one to three minutes it comes out, crosses the village,
 * grazes on the pasture or, when grandpa is free, pulls him in the cart (in winter the sleigh);
 * when it has left, the next pause begins.
 */
class ScriptHorseController(private val horse: SpineActor) : ActorController(horse) {
    /**
     * Seeded from Platform.seed(), so pauses and ride types follow that seed.
     */
    private val random = Random(Platform.seed())

    private val rideListener = object : ActorScript.ActorScriptListener {
        // When a ride ends, the next pause is scheduled.
        override fun onFinish(script: ActorScript) {
            scheduleRide()
        }
    }

    private val pauseListener = object : ActorScript.ActorScriptListener {
        // When a pause ends, a ride of a random type starts without force.
        override fun onFinish(script: ActorScript) {
            startRide(pickStartType(), false)
        }
    }

    /**
     * A horse is out.
     */
    override fun isActive(): Boolean = super.isActive() || script is GrandpaHorseActor

    /**
     * Sends the horse out in the way of the start type (see [GrandpaHorseActor]); unless force,
     * only when no horse is out.
     */
    fun startRide(startType: Int, force: Boolean) {
        // Without force, a call made while a ride script is running is ignored.
        if (!force && script is GrandpaHorseActor) return
        horse.whenLoaded {
            // Nothing runs without a village life, and the loop then stops, because no listener
            // fires.
            val life = VillageLife.find(horse.landscapeView) ?: return@whenLoaded
            life.getContainer().addChild(horse)
            runScript(GrandpaHorseActor(horse, startType), rideListener)
        }
    }

    private fun scheduleRide() {
        // This is where the loop ends: a finished script schedules nothing once the controller is
        // disposed or stopped.
        if (isDisposed || !isRunning) return
        // nextLong excludes the upper bound, so the pause is at least 60 000 ms and less than 180
        // 000 ms.
        val pause = WaitScript(random.nextLong(PAUSE_MIN, PAUSE_MAX))
        pause.setArea(horse.landscapeView.spawnArea)
        runScript(pause, pauseListener)
    }

    /**
     * Across the village either way (0, 1, 6), or grazing (7) but not in winter; with grandpa
     * free, the cart (2, 3) or in winter the sleigh (4, 5).
     */
    private fun pickStartType(): Int {
        val winter = horse.landscapeView.context.season.seasonId == "winter"
        val types = mutableListOf(0, 1, 6)
        // The grazing type is left out in winter.
        if (!winter) types.add(7)
        val grandpa = VillageLife.find(horse.landscapeView)?.getContainer()?.getChildByNameOrNull("grandpa") as? SpineActor
        val controller = grandpa?.script as? SceneController
        // Grandpa counts as free only when his controller is a SceneController with no current
        // script and his actor has loaded.
        if (controller != null && controller.currentScript == null && grandpa.isLoaded) {
            types.addAll(if (winter) listOf(4, 5) else listOf(2, 3))
        }
        // All listed types are equally likely. For example, a summer day with grandpa free draws
        // from 0, 1, 6, 7, 2 and 3 at 1/6 each; winter with grandpa busy draws from 0, 1 and 6 at
        // 1/3 each.
        return types.random(random)
    }

    override fun updateWorldClipRect() {
        // The loop begins with a pause here rather than with a ride.
        scheduleRide()
        super.updateWorldClipRect()
    }

    companion object {
        private const val PAUSE_MIN = 60_000L
        private const val PAUSE_MAX = 180_000L
    }
}
