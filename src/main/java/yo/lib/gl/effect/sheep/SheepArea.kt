/*
 * Holds the outline a flock stays in, with its bounding box and a point-in-polygon test.
 */
package yo.lib.gl.effect.sheep

import rs.lib.mp.pixi.Rectangle

/**
 * The pasture of a flock: the outline that the sheep stay in.
 */
class SheepArea(val outline: Outline) {
    /**
     * A polygon of points x0, y0, x1, y1, ...
     */
    class Outline(private val points: FloatArray) {
        /**
         * Empty points give null bounds; for example, points 0,0, 4,0, 4,3 give Rectangle(0, 0, 4,
         * 3).
         */
        val bounds: Rectangle? = if (points.isEmpty()) null else {
            val xs = points.filterIndexed { i, _ -> i % 2 == 0 }
            val ys = points.filterIndexed { i, _ -> i % 2 == 1 }
            Rectangle(xs.min(), ys.min(), xs.max() - xs.min(), ys.max() - ys.min())
        }

        /**
         * Whether the point is inside: an odd number of edges cross the ray to its right.
         */
        fun contains(x: Float, y: Float): Boolean {
            var inside = false
            val n = points.size / 2
            var j = n - 1
            for (i in 0 until n) {
                val xi = points[2 * i]
                val yi = points[2 * i + 1]
                val xj = points[2 * j]
                val yj = points[2 * j + 1]
                // An edge counts when its ends straddle y and the crossing lies right of x;
                // straddling means yi ≠ yj, so the division is never by zero. For the square 0,0,
                // 2,0, 2,2, 0,2 and the point 1,1, only the edge at x=2 crosses, so the point is
                // inside.
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
                j = i
            }
            return inside
        }
    }
}
