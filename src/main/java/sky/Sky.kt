/*
 * Reduces the sky to one daylight number that layers read through the shared landscape context:
 * ColorUtil turns the colour of the sky model's light into a brightness.
 */
package sky

import landscape.LandscapeContext
import color.ColorUtil

/**
 * The sky of a landscape; its parts reach the landscape through [context].
 */
open class Sky(val context: LandscapeContext) {
    /**
     * How much light the sky gives, from 0 (night) to 1 (full day): the brightness of the light it
     * casts; 1 while the context has no moment.
     */
    fun getLight(): Float {
        val color = context.skyModel?.light?.getColor() ?: return 1f
        return ColorUtil.getBrightness(color)
    }
}
