/*
 * Turns a moon phase into a shadow frame index.
 */
package moon

import kotlin.math.PI
import kotlin.math.cos

/**
 * How much of the moon is lit, in the 16 steps of its shadow frames.
 */
object MoonPhases {
    /**
     * The step for the phase (0 new moon, 0.5 full, 1 new again), from 0 (dark) to 15; -1 when
     * the moon is full enough to need no shadow. E.g. 0.25, half lit, gives 8.
     */
    @JvmStatic
    fun phaseToFrame(phase: Float): Int {
        val lit = (1 - cos(2 * PI * phase)) / 2
        // This cut-off returns -1 for phases within about 0.055 of 0.5.
        if (lit > 0.97) return -1
        // For example, 0.1 lights about 0.095; times 16 that is 1.53, so frame 1.
        return (lit * 16).toInt().coerceIn(0, 15)
    }
}
