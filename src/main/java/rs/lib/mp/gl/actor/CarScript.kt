/*
 * Moves an actor horizontally on each frame and finishes once it has driven out of a range.
 */
package rs.lib.mp.gl.actor

import x6.ActorScript

/**
 * Drives the actor along x at its speed [Actor.vx] (pixels a second) while playing, and finishes
 * once the actor has left the range [minX, maxX] in the direction it drives: wholly past maxX
 * when driving right, wholly before minX when driving left.
 */
class CarScript(val actor: Actor) : ActorScript() {
    var minX = 0f
    var maxX = 0f

    override fun update(deltaMs: Long) {
        if (!isRunning || !isPlay) return
        // E.g. vx 100 and a 16 ms frame add 1.6 px; with width 40 and maxX 800 the script ends
        // once worldX passes 820.
        actor.worldX += actor.vx * deltaMs / 1000f
        val halfWidth = actor.width / 2
        if ((actor.vx > 0 && actor.worldX - halfWidth > maxX) || (actor.vx < 0 && actor.worldX + halfWidth < minX)) {
            finish()
        }
    }
}
