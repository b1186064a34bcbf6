/*
 * Names grandma's clips and finds the door spine in a village container.
 */
package village

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * Grandma's clips of going into and coming out of the house.
 */
object GrandmaAnimations {
    /**
     * Each call returns a fresh one-element list.
     */
    fun homeInNames(): List<String> = listOf("home_in")

    fun homeOutNames(): List<String> = listOf("home_out")
}

/**
 * The spine of the house door, among the village's actors.
 */
internal fun DisplayObjectContainer.getSpine(): SpineObject = (getChildByName("door") as SpineActor).spineObject
