/*
 * Declares the village part in abstract form: subclasses supply the road and lane node lists, the
 * route graph, the pig, chicken making and the snowman. Walkers find the part through the static
 * find, which searches the part tree from the view's root depth first. The list and self aliases
 * let callers use their own names. addActor puts an actor into the part's container with depth
 * sorting turned on, at most once.
 */
package app.landscape.pond

import j6.Position
import landscape.LandscapePart
import landscape.LandscapeView
import nav.WorldPoints
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The part that holds the village's actors, as its walkers and controllers see it: its container
 * holds the actors, and it knows the village's route graph and the road's nodes.
 */
abstract class VillageLife(name: String) : LandscapePart(name) {
    /**
     * The nodes of the road, west to east.
     */
    abstract val candidateIds: List<Int>

    /**
     * The village's route graph.
     */
    abstract val navGraph: WorldPoints

    /**
     * The road node on the side dir points to (1 left, 2 right) whose distance along x is the
     * smallest not below maxDist, or -1.
     */
    abstract fun findNearestCandidate(pos: Position, dir: Int, maxDist: Float): Int

    /**
     * A chicken actor of the skeleton file given, with its script.
     */
    abstract fun createChicken(skel: String): SpineActor

    /**
     * The village's pig (not among its actors until a scene brings it).
     */
    abstract val pigActor: SpineActor

    /**
     * The nodes of the lane behind the garden, west to east.
     */
    abstract val otherIds: List<Int>

    /**
     * Keeps the snowman's object (built by grandpa) as the landscape's.
     */
    abstract fun setSnowmanSpine(spineObject: SpineObject?)

    /**
     * Attached, so its actors may come.
     */
    val isReady: Boolean get() = isAttached && !isDisposed

    /**
     * routeIds, routeKey and road all return candidateIds, the road's nodes from west to east.
     */
    val routeIds: List<Int> get() = candidateIds

    val routeKey: List<Int> get() = candidateIds

    val road: List<Int> get() = candidateIds

    /**
     * Where actors made by the walkers (carts, trailers) join the village's actors.
     */
    val actorLayer: VillageLife get() = this

    /**
     * actorManager, like actorLayer, is the part itself, so registering an actor goes through
     * addActor.
     */
    val actorManager: VillageLife get() = this

    /**
     * Puts the actor among the village's actors, in order of depth.
     */
    fun addActor(actor: Actor) {
        // Z-order updating is switched on even when the actor is already in the container. An
        // actor added twice is neither moved nor added a second time.
        actor.isZOrderUpdateEnabled = true
        if (actor.parent !== getContainer()) getContainer().addChild(actor)
    }

    fun register(actor: Actor) = addActor(actor)

    companion object {
        /**
         * The village part among the parts of the view, if any.
         */
        @JvmStatic
        fun find(view: LandscapeView): VillageLife? = find(view.root)

        // Depth first: a VillageLife found higher up returns before its children are searched.
        // Null when the tree holds no such part.
        private fun find(part: LandscapePart): VillageLife? {
            if (part is VillageLife) return part
            for (child in part.children) find(child)?.let { return it }
            return null
        }
    }
}
