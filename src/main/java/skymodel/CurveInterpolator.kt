/*
 * Piecewise-linear curves over fixed control points, used for the sun's glow and crown. xs must
 * not be empty, and any point past the last x takes the last y.
 */
package skymodel

/**
 * A curve through points (xs[i], ys[i]) with ascending xs, straight between them and flat beyond
 * the ends; interpolate gives a Float.
 */
open class CurveInterpolator(private val xs: FloatArray, private val ys: FloatArray) {
    /**
     * Example with the glow alpha curve at 5: the point lies between 0 and 10, so the result is 1
     * + (0.6 - 1) × 5 / 10 = 0.8.
     */
    fun interpolate(x: Float): Any {
        if (x <= xs[0]) return ys[0]
        // The first x at or above the input picks the segment.
        for (i in 1 until xs.size) {
            if (x <= xs[i]) return ys[i - 1] + (ys[i] - ys[i - 1]) * (x - xs[i - 1]) / (xs[i] - xs[i - 1])
        }
        return ys.last()
    }
}

/**
 * The alpha of the sun's glow by the sun's elevation in degrees: strongest at the horizon.
 */
class GlowAlphaInterpolator : CurveInterpolator(floatArrayOf(-6f, 0f, 10f, 40f), floatArrayOf(0f, 1f, 0.6f, 0.3f))

/**
 * The scale of the sun's glow by the sun's elevation in degrees: widest at the horizon.
 */
class GlowScaleInterpolator : CurveInterpolator(floatArrayOf(-6f, 0f, 30f), floatArrayOf(1.5f, 1.4f, 1f))

/**
 * The scale of the sun's crown by its zenith angle in degrees: widest at the horizon (90).
 */
class CrownScaleInterpolator : CurveInterpolator(floatArrayOf(60f, 80f, 90f, 92f), floatArrayOf(1f, 1.2f, 1.5f, 1.6f))
