/*
 * Runs a breadth-first search over the undirected edges of a world-point graph. It starts at the
 * node nearest a location and stops at the first exit dequeued, so the path has the fewest points.
 */
package welrivex

import j6.Position
import man.Man
import nav.WorldPoints
import street.Location2

/**
 * Finds ways through the street's graph (points x, z) to its exits.
 */
class PathFinder(private val graph: WorldPoints, private val exits: List<Int>) {
    fun getGraph(): WorldPoints = graph

    /**
     * The ids of the points from the one nearest the location to the nearest exit that the edges
     * reach (fewest points first); just the nearest point when no exit is reached.
     */
    fun find(man: Man, location: Location2): List<Int> {
        val start = graph.nearestIndex(Position(location.x, location.z), ArrayList(graph.getNodes().keys))
        val previous = HashMap<Int, Int>()
        val queue = ArrayDeque(listOf(start))
        val seen = hashSetOf(start)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // The start itself may be an exit, giving a one-point path.
            if (id in exits) {
                val path = ArrayList<Int>()
                var at: Int? = id
                // Walks the previous links back to the start; the start has no link, which ends
                // the loop.
                while (at != null) {
                    path.add(0, at)
                    at = previous[at]
                }
                return path
            }
            // Every edge is scanned for each dequeued node, in either direction.
            for (i in 0 until graph.getEdgeCount()) {
                val edge = graph.getEdge(i)
                val next = when (id) {
                    edge.from -> edge.to
                    edge.to -> edge.from
                    else -> continue
                }
                // seen keeps a node from being queued twice, so cycles end.
                if (seen.add(next)) {
                    previous[next] = id
                    queue.addLast(next)
                }
            }
        }
        return listOf(start)
    }
}
