/*
 * Answers colour queries by screen y from the context's current sky model, filling a ColorSample
 * the caller passes in instead of allocating one.
 */
package skymodel

import color.ColorSample
import color.ColorUtil
import landscape.LandscapeContext

/**
 * The colours of the sky of a landscape from its top (y 0) down to the horizon ([height]), with
 * the intensity of the sky's light.
 */
class SkyGradient(private val context: LandscapeContext) {
    val height: Float get() = context.skyModel?.height ?: 0f

    fun getSkyColorAt(y: Float, out: ColorSample): ColorSample {
        val model = context.skyModel
        if (model == null) {
            // With no sky model the result is black with zero intensity.
            out.color = 0
            out.intensity = 0f
            return out
        }
        out.color = model.getSkyColorAt(y)
        // The intensity is the same brightness that Sky.getLight reports, and it is the same for
        // every y.
        out.intensity = ColorUtil.getBrightness(model.light.getColor())
        return out
    }
}
