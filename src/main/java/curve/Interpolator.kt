package curve

import kotlin.random.Random

/**
 * A point of a curve.
 */
class CurvePoint(val x: Float, val y: Float)

/**
 * A curve through points ordered by x: the value at x, linear between the points and held beyond
 * the ends.
 */
open class Interpolator(private val points: Array<CurvePoint>) {
    open fun interpolate(x: Float): Float {
        if (x <= points.first().x) return points.first().y
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            if (x <= b.x) return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
        }
        return points.last().y
    }

    companion object {
        /**
         * A random value from a to b.
         */
        @JvmStatic
        fun lerp(a: Float, b: Float): Float = a + (b - a) * Random.nextFloat()
    }
}
