/*
 * Runs an endless cycle for one Spine actor: each update schedules a random delay, after which the
 * actor starts walking on the village container under a VillageActorState script, and when that
 * script ends the next delay is scheduled. The random generator is created lazily and seeded with
 * the platform time.
 */
package village

import p5.Debug
import p5.Platform
import kotlin.random.Random
import kotlin.random.nextInt
import landscape.LandscapeView
import app.landscape.pond.LandscapeScene
import rs.lib.mp.gl.actor.ActorController
import rs.lib.mp.pixi.DisplayObjectContainer
import x6.ActorScript
import script.DelayScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class VillageWalkerActor(private val spineActor: Actor) : ActorController(spineActor) {

    private val landscape: LandscapeView = spineActor.landscapeView
    /**
     * The landscape must be a LandscapeScene, or this cast throws during construction.
     */
    private val villageLandscape = (landscape.getLandscape() as LandscapeScene).life

    private val stage: DisplayObjectContainer?
    private val lazyStageModel = lazy(StageProvider)

    private fun getLazyStage(): Random {
        return lazyStageModel.value
    }


    companion object {
        // Pause before the walker appears again, in milliseconds
        private val idRange = if (Debug.enabled) IntRange(4000, 4001) else IntRange(20000, 30000)
    }

    init {
        stage = villageLandscape.getContainer()
    }

    private fun startWalk() {
        spineActor.whenLoaded {
            spineActor.setAnimation("walk/0")
            spineActor.play()
            // With no container the actor is not added to the stage, yet the state script still
            // runs.
            stage?.addChild(spineActor)

            val actorState = VillageActorState(this, spineActor)
            runSubScript(actorState, onPlaceCallback)
        }
    }

    private val onLoadCallback = object : ActorScript.ActorScriptListener {
        override fun onEvent(actorScript: ActorScript) {
            startWalk()
        }
    }

    private val onPlaceCallback = object : ActorScript.ActorScriptListener {
        override fun onEvent(s: ActorScript) {
            placeActor()
        }
    }

    private fun placeActor() {
        // Both ends of the range are inclusive, so outside debug the delay is 20000 to 30000 ms,
        // and in debug it is 4000 or 4001.
        val id = getLazyStage().nextInt(idRange)
        val script = DelayScript(id)
        script.setTicker(landscape.getContext().ticker)
        runSubScript(script, onLoadCallback)
    }

    override fun updateWorldClipRect() {
        placeActor()
        super.updateWorldClipRect()
    }

    private object StageProvider : () -> Random {
        override fun invoke(): Random {
            return Random(Platform.getTime())
        }
    }
}
