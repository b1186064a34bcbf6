/*
 * Runs the cat's scene: on each clip-rect update it makes sure the cat is in the village
 * container, visible and playing.
 */
package yo.nativeland.village.cat

import app.landscape.pond.VillageLife
import rs.lib.mp.gl.actor.ActorController
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The cat's life: it comes out among the village's actors, playing its animation where it
 * stands, as soon as its controller starts.
 */
class ScriptCatController(private val cat: SpineActor) : ActorController(cat) {
    fun startScenario() {
        // Nothing happens before the actor has loaded, and nothing happens without a village life
        // on its view.
        cat.whenLoaded {
            val life = VillageLife.find(cat.landscapeView) ?: return@whenLoaded
            // The cat is added only if it isn't already a child, so the repeated calls from
            // updateWorldClipRect add it once.
            if (cat.parent !== life.getContainer()) life.getContainer().addChild(cat)
            cat.isVisible = true
            cat.play()
        }
    }

    override fun updateWorldClipRect() {
        // This runs on every clip-rect update, so startScenario must stay repeatable.
        startScenario()
        super.updateWorldClipRect()
    }
}
