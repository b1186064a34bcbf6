package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A container of actors that keep their order of depth.
 */
object ActorContainer {
    /**
     * Puts the actors already in the container that keep their depth order in that order.
     */
    @JvmStatic
    fun prepare(container: DisplayObjectContainer) {
        for (child in container.children.toList()) if (child is Actor && child.isZOrderUpdateEnabled) child.updateZOrder()
    }
}
