/*
 * Each tick adds speed times elapsed time to the distance walked, reads the path's point at that
 * distance and places and turns the man there; build makes such a path from a location.
 */
package man

import j6.Position
import nav.WorldPoints
import kotlin.math.sqrt
import street.Location2
import x6.ActorScript

/**
 * Walks the man along the points of the path (x, z) at his walking speed, facing the way he goes;
 * at the end he leaves the landscape.
 */
class PathWalk(private val man: Man, private val path: WorldPoints) : ActorScript() {
    /**
     * Sums the gaps between nodes in map order, the order pointAt walks, so reaching this sum
     * means the last point.
     */
    private val length: Float = path.getNodes().values.map { it.position }.zipWithNext { a, b -> distance(a, b) }.sum()
    private var distance = 0f

    override fun updateWorldClipRect() {
        man.animation.setPose("Side")
        man.animation.player.controller.setState("walk")
        distance = 0f
    }

    override fun update(deltaMs: Long) {
        if (!isRunning || !isPlay) return
        // For example, at 40 units a second a 250 ms tick adds 10.
        distance += man.walkSpeed * deltaMs / 1000f
        val p = path.pointAt(distance)
        // Facing changes only when x changes, so a move along z alone keeps the last facing.
        if (p[0] != man.worldX) man.isFlipX = p[0] < man.worldX
        man.worldX = p[0]
        man.worldZ = p[1]
        if (distance >= length) {
            finish()
            man.exited()
        }
    }

    private fun distance(a: Position, b: Position): Float {
        val dx = a[0] - b[0]
        val dy = a[1] - b[1]
        return sqrt(dx * dx + dy * dy)
    }
}

/**
 * The path from the location through the points of the ids, in order.
 */
fun WorldPoints.build(location: Location2, path: List<Int>): WorldPoints {
    val result = WorldPoints()
    // Uses id -1 so the location comes first; every id in path must be in this graph, or getNode
    // throws IllegalArgumentException.
    result.addNode(START_ID, Position(location.x, location.z))
    for (id in path) result.addNode(id, getNode(id).position)
    return result
}

private const val START_ID = -1
