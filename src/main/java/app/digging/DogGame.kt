/*
 * Starts grandpa's dog scene on the village and supplies the depth-ordering helper the scenes use.
 * The remaining declarations are one-line aliases.
 */
package app.digging

import app.landscape.pond.VillageLife
import app.landscape.pond.VillageLifePart
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObjectContainer
import village.entrance.WalkerActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

// The fetch game between grandpa (DogActor) and the village dog (WalkerActor), each side under the
// names the other calls it by.

/**
 * Grandpa plays fetch with the dog, which comes among the village's actors when it is away (the
 * game calls it in from there); onDone hears when the game ends.
 */
fun SceneController.startDogPlay(dog: SpineActor, variant: Int, onDone: () -> Unit) {
    // Without a village life the dog is not added and no stick is made, but the scene still
    // starts.
    val life = VillageLife.find(grandpa.landscapeView)
    life?.addActor(dog)
    // A game disposes its stick when it ends, so the next game gets a new one.
    if (life is VillageLifePart && life.getContainer().getChildByNameOrNull("stick") == null) life.actors.addStick(life.getContainer())
    startScene(DogActor(this, grandpa, mood, true, variant), onDone)
}

/**
 * The UInt variant becomes an Int by its bits, so 4294967295u arrives as -1.
 */
fun WalkerActor.startGame(variant: UInt) = startFetchGame(variant.toInt())
fun WalkerActor.stopGame() = endFetchGame()
fun WalkerActor.startCatchInMouth() = startJump()
fun WalkerActor.startSausage() = startEatSausage()
fun WalkerActor.startFetch() = startThrowOver()
fun WalkerActor.startSoloPlay() = goToInitialPosition()
fun WalkerActor.onStickCaught() = finishCatch()

/**
 * Fired when the dog has the stick, so a throw in flight ends.
 */
val WalkerActor.onThrowCancel: EventDispatcher get() = stickHolder

/**
 * The dog stands with nothing to do.
 */
val WalkerActor.isIdle2: Boolean get() = state2 == 3

/**
 * Uses the same state test as isIdle2, and holds only while the actor runs.
 */
fun WalkerActor.canBePetted(): Boolean = isRunning && state2 == 3

fun EventDispatcher.removeAll() = removeAllListeners()

/**
 * Puts the container's actors in order of depth.
 */
fun VillageLife.getDisplayManager() = DepthOrder

object DepthOrder {
    fun update(container: DisplayObjectContainer) {
        // Walks a copy of the children, so changes to the container's list during the updates
        // cannot disturb the loop. Only actors with z-order updating enabled are touched.
        for (child in container.children.toList()) if (child is Actor && child.isZOrderUpdateEnabled) child.updateZOrder()
    }
}
