package app.digging

import rs.lib.mp.gl.actor.ActorController
import x6.ActorScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * Grandpa's controller: it runs his scenes one at a time as its child scripts.
 */
open class SceneController(private val grandpa: SpineActor) : ActorController(grandpa) {
    /**
     * The scene running now.
     */
    val currentScript: ActorScript? get() = script

    /**
     * Poses grandpa in the clip, looping, as when he rides a cart.
     */
    fun playAnimation(name: String) {
        grandpa.whenLoaded { grandpa.spineObject.setAnimation(0, name, true) }
    }
}
