/*
 * Plays the opening of the village's door actor when asked, looked up by name each time.
 */
package yo.nativeland.village.door

import app.landscape.pond.VillageLife
import landscape.LandscapeView
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The house door (the "door" actor of the village): it opens, then stands shut again.
 */
class DoorController(private val view: LandscapeView) {
    fun open() {
        // It silently does nothing when there is no village life, no child named "door", or the
        // child isn't a SpineActor.
        val door = VillageLife.find(view)?.getContainer()?.getChildByNameOrNull("door") as? SpineActor ?: return
        // An unloaded actor has no usable spine state yet.
        if (!door.isLoaded) return
        val spine = door.spineObject
        val current = spine.state.getCurrent(0)
        // An opening door goes on opening.
        if (current != null && current.animationName == OPEN && !current.isComplete) return
        // The open animation is set first and the looping idle second, both on track 0.
        spine.setAnimation(0, OPEN, false)
        spine.setAnimation(0, IDLE, true, true)
    }

    companion object {
        private const val OPEN = "open"
        private const val IDLE = "idle"
    }
}
