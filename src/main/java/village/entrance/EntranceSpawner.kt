/*
 * Runs an endless loop on one spine actor that alternates between a walker script and a random
 * wait. startScenario runs a WalkerActor with a random entrance type. When that script completes,
 * idleCallback calls scheduleIdle, which runs a wait on the spawn-area timer. When the wait
 * completes, walkerCallback calls spawnWalker, which starts the next WalkerActor. Each step first
 * checks that the controller is still initialized and not disposed.
 */
package village.entrance

import landscape.LandscapeView
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import rs.lib.mp.gl.actor.ActorController
import x6.ActorScript
import script.ActorScriptWait
import app.landscape.pond.LandscapeScene
import kotlin.random.Random

class EntranceSpawner(spineActor: SpineActor): ActorController(spineActor) {
    private val actor = spineActor
    private val landscape: LandscapeView = spineActor.landscapeView
    private val villageLandscape = (landscape.landscape as LandscapeScene).life
    private val container = villageLandscape.container
    /**
     * Seeded with the current time and created on first use, so each controller gets its own
     * random sequence.
     */
    private val random: Random by lazy { Random(System.currentTimeMillis()) }
    /**
     * Fires when the wait from scheduleIdle completes, which closes the wait-then-walk loop.
     */
    private val walkerCallback = object: ActorScript.ActorScriptListener {
        override fun onScriptComplete(script: ActorScript) {
            spawnWalker()
        }
    }

    private val idleCallback = object: ActorScript.ActorScriptListener {
        override fun onScriptComplete(script: ActorScript) {
            scheduleIdle()
        }
    }

    /**
     * Returns whatever script is running, so during the pause this is the wait script rather than
     * a walker.
     */
    val walker: ActorScript?
        get() = script

    fun startScenario() = spawnWalkerRandom()

    fun spawnWalkerRandom() {
        // nextInt(5) gives 0 to 4, the same range of entrance types that
        // WalkerActor.updateWorldClipRect handles.
        spawnWalkerAt(random.nextInt(5))
    }

    fun spawnWalkerAt(type: Int) {
        // Deferred until the actor is ready; if the container is null the walker still runs but is
        // not added to it.
        actor.runWhenReady {
            val container = container
            if (container != null) container.addChild(actor)
            val script = WalkerActor(actor, type)
            runScript(script, idleCallback)
        }
    }

    // Waits a random time, then tries to send out the next walker
    private fun scheduleIdle() {
        if (this.isDisposed || !this.isInitialized) {
            return
        }
        // Picks a value from 25000 inclusive to 35000 exclusive.
        val a = ActorScriptWait(random.nextLong(25000L, 35000L))
        a.target = this.landscape.spawnArea.timer
        this.runScript(a, this.walkerCallback)
    }

    private fun spawnWalker() {
        if (this.isDisposed || !this.isInitialized) return
        // A null or unready villageLandscape returns without running any script, so no callback
        // fires and the loop stops here.
        if (villageLandscape?.isReady != true) return
        actor.runWhenReady {
            container?.addChild(actor)
            val type = random.nextInt(5)
            val script = WalkerActor(actor, type)
            runScript(script, idleCallback)
        }
    }

    override fun updateWorldClipRect() {
        // The wait is queued before the base class update runs.
        scheduleIdle()
        super.updateWorldClipRect()
    }

}
