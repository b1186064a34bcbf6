/*
 * Marks containers whose children are kept in depth order and does the reordering; the marks live
 * in a weak set, so a container dropped elsewhere is not kept alive by them.
 */
package rs.lib.mp.gl.actor

import java.util.Collections
import java.util.WeakHashMap
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A container of actors that keep their order of depth.
 */
object ActorContainer {
    private val prepared = Collections.newSetFromMap(WeakHashMap<DisplayObjectContainer, Boolean>())

    /**
     * Keeps the children of the container in their order of depth: now, whenever an actor is
     * added to it, and as each of its actors' depth changes.
     */
    @JvmStatic
    fun prepare(container: DisplayObjectContainer) {
        prepared.add(container)
        sort(container)
    }

    @JvmStatic
    fun isPrepared(container: DisplayObjectContainer?): Boolean = container != null && container in prepared

    /**
     * The actor just added to a prepared container follows its depth there from now on.
     */
    @JvmStatic
    fun add(actor: Actor) {
        actor.isZOrderUpdateEnabled = true
        // The actor must already be a child; a null parent throws IllegalStateException.
        sort(checkNotNull(actor.parent))
    }

    /**
     * Puts the children in their order of depth ([Actor.getDobZ]), the farthest first; children
     * without a depth go first, and those of the same depth keep their order.
     */
    @JvmStatic
    fun sort(container: DisplayObjectContainer) {
        // The sorted copy is made before any move, so re-inserting children at 0, 1, 2 and onward
        // follows a fixed order; depths 1, 5, 3 end as 5, 3, 1.
        val list = container.children.sortedByDescending { Actor.getDobZ(it) }
        for ((i, child) in list.withIndex()) container.addChildAt(child, i)
    }
}
