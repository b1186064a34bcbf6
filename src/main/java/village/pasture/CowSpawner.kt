/*
 * Runs an endless cycle on one spine actor: after activation it waits a random 25000 to 34999,
 * spawns a PastureCow on the actor, and waits again once the cow's script finishes. spawnListener
 * leads from a finished wait to a new cow, and delayListener leads from a finished cow to a new
 * wait. startScenario skips the first wait.
 */
package village.pasture

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import p5.Platform
import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorBehaviour
import rs.lib.mp.pixi.DisplayObjectContainer
import x6.ActorScript
import script.WaitScript
import app.landscape.pond.VillageLandscape

class CowSpawner(private val spineActor: Actor) : ActorBehaviour(spineActor) {
    private val landscape = spineActor.landscapeView
    private val village = (landscape.getLandscape() as VillageLandscape).life
    private val container: DisplayObjectContainer? = village.getContainer()
    /**
     * Seeded from the platform clock the first time random is read, not when the spawner is built.
     */
    private val lazyRandom: Lazy<Random> = lazy { Random(Platform.now()) }
    private val random: Random
        get() = lazyRandom.value

    private val spawnListener = object : ActorScript.ActorScriptListener {
        override fun onFinished(s: ActorScript) {
            respawn()
        }
    }

    private val delayListener = object : ActorScript.ActorScriptListener {
        override fun onFinished(s: ActorScript) {
            scheduleDelay()
        }
    }

    private fun spawnCowAt(startType: Int) {
        // The cow is built and run even when container is null; only the addChild step is skipped.
        spineActor.runLater {
            container?.addChild(spineActor)
            val cow =
                PastureCow(spineActor, startType)
            runAnimation(cow, delayListener)
        }
    }

    private fun scheduleDelay() {
        val waitScript = WaitScript(random.nextLong(25000L, 35000L))
        waitScript.setArea(landscape.context.spawnArea)
        runAnimation(waitScript, spawnListener)
    }

    private fun respawn() {
        spawnCow()
    }

    fun startScenario() = spawnCow()

    fun spawnCow() {
        // 0 or 1; PastureCow uses 0 to enter from the right renderer edge and 1 from the left.
        val startType: Int = random.nextInt(2)
        spawnCowAt(startType)
    }

    override fun onActivate() {
        scheduleDelay()
        super.onActivate()
    }
}
